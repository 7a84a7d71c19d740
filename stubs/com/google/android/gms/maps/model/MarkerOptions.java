// Stand-in for Google Play services' maps, which cannot run here (see README). The plain map does not
// drag markers, so draggable is taken and not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
