// Stand-in for Google Play services' maps, which cannot run here (see README): the app only declares fields of it.
package com.google.android.gms.maps.model;

public final class Polygon {
}
