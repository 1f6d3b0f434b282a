/*
 * On each run, the worker first runs the once-a-day reset, which re-arms the morning and evening
 * reminders and deletes openclosetime.txt. It then starts LocationService and asks for one
 * high-accuracy fix to write into AppState.latitude and longitude. The day of the last run, kept
 * in SharedPreferences, is the only state carried between runs. The fix arrives asynchronously, so
 * doWork returns before the position is known.
 */
package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * reset at its first run of each day.
 */
public class LocationWorker extends Worker {

    public LocationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }


    private void resetDailyState() {
        Calendar now = Calendar.getInstance();
        // Runs at the first run of each day, as the worker runs minutes apart: the day of the last
        // run is kept, and the first run of all only keeps it.
        SharedPreferences runs = getApplicationContext().getSharedPreferences("LocationWorker", Context.MODE_PRIVATE);
        // Example: day 45 gives year * 1000 + 45. Day of year never exceeds 366, so two different
        // days never produce the same key.
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        int lastRunDay = runs.getInt("lastRunDay", today);
        // Today is stored before the check, so a reset that throws is not retried until the next
        // day.
        runs.edit().putInt("lastRunDay", today).apply();
        if (lastRunDay != today) {
            try {
                AlarmScheduler.scheduleMorning(getApplicationContext());
                AlarmScheduler.scheduleEvening(getApplicationContext());
                // Deleting a missing file just returns false, so no existence check is needed.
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
            // Below API 26 no service is started here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(serviceIntent);
            }
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        try {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // The work fails only when neither fine nor coarse permission is held; either one is
            // enough to continue.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return ListenableWorker.Result.failure();
            }
            // The null cancellation token means this request cannot be cancelled from here.
            Task<Location> task = locationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null);
            task.addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(Task<Location> task) {
                    // A successful task can still yield null when no fix is available, and that
                    // case also sets errorFlag.
                    if (task.isSuccessful() && task.getResult() != null) {
                        Location location = task.getResult();
                        AppState.latitude = location.getLatitude();
                        AppState.longitude = location.getLongitude();
                    } else {
                        AppState.errorFlag = "E";
                    }
                }
            });
            // A failed task fires both this listener and the complete listener, and each sets the
            // same flag.
            task.addOnFailureListener(failure -> AppState.errorFlag = "E");
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }
        // Success is returned before the listeners run, so it means only that the request was
        // made, not that a fix arrived.
        return ListenableWorker.Result.success();
    }
}
