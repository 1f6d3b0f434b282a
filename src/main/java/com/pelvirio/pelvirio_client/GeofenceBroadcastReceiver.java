package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.f_2;

/**
 * Keeps AppState.insideGeofence in step with geofence transitions.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        f_2 geofencingEvent = f_2.a(intent);
        // Leaves the flag unchanged on an error event.
        if (geofencingEvent.c()) {
            return;
        }
        int transition = geofencingEvent.b();
        // Value 1 sets the flag to inside and 2 sets it to outside. Any other value leaves it
        // unchanged.
        if (transition == 1) {
            AppState.insideGeofence = true;
        } else if (transition == 2) {
            AppState.insideGeofence = false;
        }
    }
}
