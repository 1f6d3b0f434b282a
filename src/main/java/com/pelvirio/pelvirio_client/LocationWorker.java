package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Calendar;

/**
 * Periodic worker that restarts the location service, refreshes the position and runs a daily
 * reset just after midnight.
 */
public class LocationWorker extends Worker {

    public LocationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }


    private void resetDailyState() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        // Runs only between 00:00:00 and 00:00:59. A run outside that minute skips the reset.
        if (hour == 0 && minute < 1) {
            try {
                AlarmScheduler.scheduleMorning(getApplicationContext());
                AlarmScheduler.scheduleEvening(getApplicationContext());
                // Deleting the status file lets the next day start with no saved open and close
                // time.
                File statusFile = new File(getApplicationContext().getFilesDir() + File.separator + "openclosetime.txt");
                statusFile.delete();
            } catch (Exception e) {
                AppState.errorFlag = "E";
            }
        }
    }

    @Override
    public ListenableWorker.Result doWork() {
        resetDailyState();
        try {
            Intent serviceIntent = new Intent(getApplicationContext(), LocationService.class);
            // Below API 26 the service is not started from here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(serviceIntent);
            }
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        try {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // Returns early only when neither fine nor coarse permission is granted.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return ListenableWorker.Result.failure();
            }
            // Asks for one current fix. The listeners run later, after this method has already
            // returned.
            Task<Location> task = locationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null);
            task.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location location = task.getResult();
                        final double latitude = location.getLatitude();
                        final double longitude = location.getLongitude();
                        AppState.latitude = latitude;
                        AppState.longitude = longitude;
                    } else {
                        AppState.errorFlag = "E";
                    }
                }
            });
            task.addOnFailureListener(failure -> AppState.errorFlag = "E");
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        // Reports success even when the location request or the service start failed.
        return ListenableWorker.Result.success();
    }
}
