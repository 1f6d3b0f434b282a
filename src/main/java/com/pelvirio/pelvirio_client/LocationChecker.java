package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location services count as on when the GPS or the network provider is enabled.
 */
public class LocationChecker {

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider suffices, so this can be true while GpsLocator.isGpsEnabled() is false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
