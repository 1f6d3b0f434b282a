/*
 * Decodes each geofencing broadcast and mirrors enter and exit transitions into
 * AppState.insideGeofence, which reports whether the device is inside the geofence.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error returns before its transition is read, so the flag keeps its last
        // value.
        if (geofencingEvent.hasError()) {
            return;
        }
        int transition = geofencingEvent.getGeofenceTransition();
        // Enter and exit set the flag; any other transition leaves it unchanged.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            AppState.insideGeofence = true;
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            AppState.insideGeofence = false;
        }
    }
}
