// Stand-in for Google Play services' maps, which cannot run here (see README).
package com.google.android.gms.maps;

public class UiSettings {
    boolean scrollGesturesEnabled = true;

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    /** The plain map has no zoom controls. */
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
