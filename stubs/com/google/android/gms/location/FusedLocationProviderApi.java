// Stand-in for Google Play services, which cannot run here (see README): fixes come from Android's
// LocationManager, from every enabled provider, until the request's number of updates is reached or the
// client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager locationManager =
                (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        android.location.LocationListener relay = new android.location.LocationListener() {
            int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (client.connected && delivered++ < request.numUpdates) {
                    listener.onLocationChanged(location);
                }
                if (!client.connected || delivered >= request.numUpdates) {
                    locationManager.removeUpdates(this);
                }
            }
        };
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, request.interval, 0, relay, Looper.getMainLooper());
        }
    }
}
