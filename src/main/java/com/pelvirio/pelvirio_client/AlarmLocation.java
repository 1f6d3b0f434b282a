/*
 * Fetches the device's last known location when the alarm broadcast arrives and stores its
 * latitude and longitude in the shared AppState fields. The other receivers read those fields when
 * they measure the distance to the nearest office.
 */
package com.pelvirio.pelvirio_client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class AlarmLocation extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception here is swallowed without setting AppState.errorState, unlike the other
        // receivers.
        try {

            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(context);
            Task<Location> task=null;

                // The listeners run asynchronously, often after onReceive has returned, so readers
                // may still see the previous coordinates.
                task = locationClient.getLastLocation();
                task.addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null last location leaves the stored coordinates unchanged.
                        if (location != null) {
                            try {
                                AppState.latitude = location.getLatitude();
                                AppState.longitude = location.getLongitude();

                            } catch (Exception e) {
                            }
                        }
                    }
                });
                // On failure, the stored coordinates also stay as they were.
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });

        } catch (Exception e) {
        }
    }
}
