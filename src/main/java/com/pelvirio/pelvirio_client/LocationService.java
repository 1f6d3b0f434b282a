/*
 * onCreate obtains the location client, builds a single callback and posts the foreground
 * notification, and posting the notification also requests updates. onStartCommand requests
 * updates and reposts the notification on each start, and onDestroy unregisters the callback.
 * Failures in these steps are caught and marked by setting AppState.errorFlag to "E".
 */
package com.pelvirio.pelvirio_client;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Foreground service that keeps AppState.latitude and longitude updated with fused
 * location fixes.
 */
public class LocationService extends android.app.Service {

    /**
     * Stays null if getFusedLocationProviderClient threw; later calls on it then throw, are
     * caught, and set errorFlag.
     */
    private FusedLocationProviderClient locationClient;
    /**
     * The same instance is passed to requestLocationUpdates and removeLocationUpdates; onDestroy
     * can unregister it only because the object is reused.
     */
    private LocationCallback locationCallback;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        try {
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult result) {
                    if (result == null) {
                        return;
                    }
                    // Fixes in one batch are applied in order, so the last one ends up in
                    // AppState.
                    for (Location location : result.getLocations()) {
                        AppState.latitude = location.getLatitude();
                        AppState.longitude = location.getLongitude();
                    }
                }
            };
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        try {
            startForegroundNotification();
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If onCreate could not obtain the client, this throws and is recorded instead of
            // crashing.
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            requestLocationUpdates();
            startForegroundNotification();
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                // The channel id must equal channelId below. Creating a channel that already
                // exists does not change its importance. Below API 26 channels do not exist and
                // this step is skipped.
                android.app.NotificationChannel serviceChannel = new android.app.NotificationChannel("LocationServiceChannel", "Location Services", android.app.NotificationManager.IMPORTANCE_NONE);
                android.app.NotificationManager manager = getSystemService(android.app.NotificationManager.class);
                manager.createNotificationChannel(serviceChannel);
            } catch (Exception e) {
                AppState.errorFlag = "E";
            }
        }
    }

    private void startForegroundNotification() {
        try {
            createNotificationChannel();
            Intent notificationIntent = new Intent(this, MainActivityLaunch.class);
            // Tapping the notification opens MainActivityLaunch. Newer Android targets require an
            // explicit mutability flag on PendingIntents.
            android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(this,
                    0, notificationIntent, android.app.PendingIntent.FLAG_IMMUTABLE);

            String channelId = "LocationServiceChannel";
            androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, channelId);
            notificationBuilder.setContentTitle(null);
            notificationBuilder.setContentText(null);
            notificationBuilder.setSmallIcon(android.R.color.transparent);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_MIN);
            notificationBuilder.setOngoing(true);

            android.app.Notification notification = notificationBuilder.build();
            // After startForegroundService, the service must call startForeground within a few
            // seconds or the system stops the app; 1 is this notification's id.
            startForeground(1, notification);

            // Requesting updates after startForeground means location work begins only once the
            // service is in the foreground.
            requestLocationUpdates();
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
    }

    private void requestLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        // 280000 ms is 4 minutes 40 seconds, used both as the normal and the fastest interval.
        locationRequest.setInterval(280000);
        locationRequest.setFastestInterval(280000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        try {
            // Only fine location is checked here; without it, errorFlag is set and no updates are
            // requested.
            int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                AppState.errorFlag = "E";
                return;
            }
            // Callbacks are delivered on the main looper, so the AppState writes happen on the
            // main thread.
            locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
    }
}
