package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Last known fix from LocationManager, GPS first, then network. Latitude and longitude are 0 when
 * there is no fix or no location permission.
 */
public class GpsLocator {

    LocationManager locationManager;
    Location location;

    public GpsLocator(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The fix is read once here; later calls return this snapshot, so a fresh fix needs a new
        // instance.
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // Missing location permission is treated like having no fix.
            location = null;
        }
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when a last known fix was found.
     */
    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // 0 is also a valid coordinate; check canGetLocation first.
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }
}
