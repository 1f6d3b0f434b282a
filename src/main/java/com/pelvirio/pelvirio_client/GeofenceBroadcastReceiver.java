package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;

/**
 * Keeps AppState.insideGeofence in step with geofence transitions.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Leaves the flag unchanged on an error event.
        if (geofencingEvent.hasError()) {
            return;
        }
        int transition = geofencingEvent.getGeofenceTransition();
        // Value 1 sets the flag to inside and 2 sets it to outside. Any other value leaves it
        // unchanged.
        if (transition == 1) {
            AppState.insideGeofence = true;
        } else if (transition == 2) {
            AppState.insideGeofence = false;
        }
    }
}
