package com.pelvirio.pelvirio_client;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Broadcast receiver for the morning alarm. It works like the evening receiver but uses the
 * morning window, the morning flag file and morning texts, and it also registers an office
 * geofence on each broadcast.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private FusedLocationProviderClient locationClient;
    private GeofencingClient mGeofencingClient;

    Double nearestDistance;
    boolean nearby = false;
    boolean inTimeWindow = false;
    String valueText;
    Context context;


    /**
     * When fine-location permission is missing, it shows a toast and registers nothing.
     * FLAG_MUTABLE lets Play services attach geofence event data to the PendingIntent. Request
     * code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on each call.
     */
    private void addGeofences(List<Geofence> geofences) {
        GeofencingRequest geofencingRequest = buildGeofencingRequest(geofences);
        PendingIntent geofencePendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(context, "Location permission is required to add geofences", Toast.LENGTH_SHORT).show();
            return;
        }

        Task<Void> addTask = mGeofencingClient.addGeofences(geofencingRequest, geofencePendingIntent);

        addTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                AppState.errorState = "" ;
            }
        });

        addTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                AppState.errorState = "E" ;
            }
        });


    }

    /**
     * Each spec becomes a circular geofence that never expires and reports both entry and exit.
     * Reusing a request id replaces the existing fence with that id.
     */
    private List<Geofence> buildGeofences(List<GeofenceSpec> specs) {
        List<Geofence> geofences = new ArrayList<>();

        for (GeofenceSpec spec : specs) {
            Geofence.Builder geofenceBuilder = new Geofence.Builder();
            geofenceBuilder.setRequestId(spec.getId());
            geofenceBuilder.setCircularRegion(spec.getLatitude(), spec.getLongitude(), spec.getRadius());
            geofenceBuilder.setExpirationDuration(Geofence.NEVER_EXPIRE);
            geofenceBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
            geofences.add(geofenceBuilder.build());
        }

        return geofences;
    }



    private GeofencingRequest buildGeofencingRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER fires an entry event right away if the device is already inside
        // when the fence is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }


    private String currentDayName() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(Calendar.getInstance().getTime());
    } //تنسيق اليوم ليوضع مثل sunday or monday or tuesday

    /**
     * Inclusive unsigned byte comparison, the same as the evening receiver. Both ends must be the
     * same address family as the address being checked.
     */
    public static boolean isIpInRange(String ipAddress, String startIpAddress, String endIpAddress) throws UnknownHostException {
        InetAddress ip = InetAddress.getByName(ipAddress);
        InetAddress startIp = InetAddress.getByName(startIpAddress);
        InetAddress endIp = InetAddress.getByName(endIpAddress);
        byte[] ipBytes = ip.getAddress();
        byte[] startIpBytes = startIp.getAddress();
        byte[] endIpBytes = endIp.getAddress();
        BigInteger ipBigInteger = new BigInteger(1, ipBytes);
        BigInteger startIpBigInteger = new BigInteger(1, startIpBytes);
        BigInteger endIpBigInteger = new BigInteger(1, endIpBytes);
        return (ipBigInteger.compareTo(startIpBigInteger) >= 0) && (ipBigInteger.compareTo(endIpBigInteger) <= 0);

    }

    /**
     * The parameters are unused, and the distance to the nearest office listed decides the
     * result. A malformed entry throws, as in the evening receiver.
     */
    public boolean isWithinRange(double x1, double y1) {

        int fenceRadius = (int) AppState.geoRadius;  // fence radius in meters
        List<String> distances = new ArrayList<String>();
        Location loc1 = new Location("locationA");

        String[] array = AppState.entryPointLong.replaceAll("\\s+", "").split(",");  //تحتوي على المعلومات المزمع التحقق منها
        //x#x#lati#Longi

        for (int i = 0; i < array.length; i++) {
            //لقراءة المعلومات الموجودة بداخل المصفوفة واحد تلو الاخر
            String v = array[i]; //قراءة بداية من صفر حتى آخر عنصر في المصفوفة
            v = v.replace("\"", "");
            String[] array2 = v.split("#");  //تقسيم المعلومات اذا رأيت # من بعض لإجل احضار القيم بشكل منفرد
            //مثلا lati  Longi
            String s1 = array2[2].replace("\"", "");
            String s2 = array2[3].replace("\"", "");
            String name = array2[1].replace("\"", "");
            double latitude = Double.parseDouble(s1);
            double longitude = Double.parseDouble(s2);
            loc1.setLatitude(AppState.latitude);
            loc1.setLongitude(AppState.longitude);
            Location loc2 = new Location("locationA");
            loc2.setLatitude(latitude);
            loc2.setLongitude(longitude);
            Double distance = Double.valueOf(loc1.distanceTo(loc2));
            if (nearestDistance == null || distance < nearestDistance) nearestDistance = distance;
            distances.add("" + distance.intValue());

        }
        return nearestDistance < fenceRadius;  // تعيد صواب اذا كانت المسافة الى أقرب مكتب في القائمة اقل من طول السياج
    }


    /**
     * The morning window is widened by one minute before the start and two minutes after the end.
     * Calendar is lenient, so minute 0 minus 1 rolls back to minute 59 of the previous hour, and
     * 59 plus 2 rolls forward into the next hour. Outside the window it schedules the next morning
     * alarm. Below API 26, inTimeWindow keeps its default false.
     */
    public void checkTimeWindow() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.morningStartHour));
        startTime.set(Calendar.MINUTE, Integer.parseInt(AppState.morningStartMinute) - 1);
        startTime.set(Calendar.SECOND, Integer.parseInt(AppState.morningStartSecond));
        String startTimeString = sdf.format(startTime.getTime());

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.morningEndHour));
        endTime.set(Calendar.MINUTE, Integer.parseInt(AppState.morningEndMinute) + 2);
        endTime.set(Calendar.SECOND, Integer.parseInt(AppState.morningEndSecond));
        String endTimeString = sdf.format(endTime.getTime());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime start = LocalDateTime.parse(startTimeString, dtf);
            LocalDateTime end = LocalDateTime.parse(endTimeString, dtf);
            LocalDateTime current = LocalDateTime.now();
            boolean inRange = (current.isAfter(start) || current.isEqual(start)) &&
                    (current.isBefore(end) || current.isEqual(end));

            if (inRange) {
                // The current time is within the specified time range
                inTimeWindow = true;
            } else {
                // The current time is not within the specified time range
                AlarmScheduler.scheduleMorning(context);

                inTimeWindow = false;
            }
        }

    }

    /**
     * Reads usenotification.txt into AppState.morningNotificationEnabled. On any failure or
     * content over 500000 characters the previous value stays. Text other than "true", ignoring
     * case, gives false.
     */
    public void loadUseFlag() {
        FileReader fileReader;
        BufferedReader bufferedReader = null;
        try {
            // File holding the morning flag
            File flagFile = new File(context.getFilesDir() + File.separator + "usenotification.txt");
            // Read the file
            fileReader = new FileReader(flagFile);
            // Buffer to read the file
            bufferedReader = new BufferedReader(fileReader);
            int read;
            StringBuffer stringBuffer = new StringBuffer();
            // Read the file as long as something is in there
            while ((read = bufferedReader.read()) != -1) {
                // read text and save it as a characte
                char ch = (char) read;
                // Limit the size of the input file to 500,000 characters
                if (stringBuffer.length() >= 500000)
                    throw new Exception("input too long");
                else {
                    // Convert the read text into a character string and then add it to the buffer
                    stringBuffer.append(ch);
                }
            }
            // Parse the contents of the file as the flag
            AppState.morningNotificationEnabled = Boolean.parseBoolean(stringBuffer.toString());

        } catch (Exception excp) {
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception ex) {
                AppState.errorState = "E" ;
            }
        }
    }

    /**
     * Writes the morning flag and reloads it from disk, so the AppState value always comes from
     * the file.
     */
    public void saveUseFlag(String text) {
        BufferedWriter bufferedWriter = null;
        try {
            // Create a BufferedWriter to write the string into the file
            bufferedWriter = new BufferedWriter(new FileWriter(new File(context.getFilesDir() + File.separator + "usenotification.txt")));
            // Write the string into the file
            bufferedWriter.write(text);
            // Close the writer
            bufferedWriter.close();
        } catch (IOException e) {
            AppState.errorState = "E" ;
        } finally {
            try {
                if (bufferedWriter != null) {
                    // Close the BufferedWriter in the finally block to ensure it gets closed even if an exception occurs
                    bufferedWriter.close();
                }
            } catch (Exception ex) {
                AppState.errorState = "E" ;
        }
    }
        loadUseFlag();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        try {

            locationClient = LocationServices.getFusedLocationProviderClient(context);
            
        } catch (Exception e) {
            AppState.errorState = "E" ;
        }

        try {
            
                Task<Location> task = locationClient.getLastLocation();
                task.addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            try {
                                AppState.latitude = location.getLatitude();
                                AppState.longitude = location.getLongitude();

                            } catch (Exception e) {
                            }
                        }
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {

                    }
                });
            
        } catch (Exception e) {
        }


        // register the office geofence
        try {
            // Registers a single 100 m fence with id "1" at the office coordinates on every
            // broadcast. Re-adding the same id replaces the previous fence rather than adding
            // another.
            mGeofencingClient = LocationServices.getGeofencingClient(context);
            float geofenceRadius = 100.0f;
            List<GeofenceSpec> geofencesToAdd = Arrays.asList(
                    new GeofenceSpec("1", AppState.officeLatitude, AppState.officeLongitude, geofenceRadius)
            );

            List<Geofence> geofences = buildGeofences(geofencesToAdd);
            addGeofences(geofences);

        } catch (Exception e) {
            AppState.errorState = "E" ;
        }


        // This value is computed but never read. Because of it, non-numeric evening time fields
        // would still throw here.
        Calendar final_exit_hour_time_morning_alarm = Calendar.getInstance();
        final_exit_hour_time_morning_alarm.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.eveningEndHour));
        final_exit_hour_time_morning_alarm.set(Calendar.MINUTE, Integer.parseInt(AppState.eveningEndMinute) - 1);
        final_exit_hour_time_morning_alarm.set(Calendar.SECOND, Integer.parseInt(AppState.eveningEndSecond));

        checkTimeWindow();

        //خاص فحص استلم بالحقل الصباحي
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Date openDate = null;
        try {
            // An openTime or closeTime with fewer than 10 characters counts as not done
            // today.
            openDate = sd.parse(AppState.openTime.substring(0, 10));
            Date todayDate = sd.parse(sd.format(new Date()));
            if (todayDate.equals(openDate)) {
                AppState.checkedInToday = true;
            } else {
                AppState.checkedInToday = false;
            }
        } catch (Exception e) {
            AppState.checkedInToday = false;
        }

        //خاص فحص استلم بالحقل المسائي

        SimpleDateFormat sdd = new SimpleDateFormat("yyyy-MM-dd");
        Date closeDate = null;
        try {
            closeDate = sdd.parse(AppState.closeTime.substring(0, 10));
            Date todayDate = sdd.parse(sdd.format(new Date()));
            if (todayDate.equals(closeDate)) {
                AppState.checkedOutToday = true;
            } else {
                AppState.checkedOutToday = false;
            }
        } catch (Exception e) {
            AppState.checkedOutToday = false;
        }

        String current_day = currentDayName();
        if (AppState.notificationAllowed.equals("Yes") && (AppState.mondayName.equals(current_day) || AppState.tuesdayName.equals(current_day) || AppState.wednesdayName.equals(current_day) || AppState.thursdayName.equals(current_day) || AppState.fridayName.equals(current_day) || AppState.saturdayName.equals(current_day) || AppState.sundayName.equals(current_day))) // session which deals with the method to find out if everything done successfully as per admin wishes
        {
            boolean ipOfAdminisCorrect = false;
            String actualUserIp = "00.00.00.00";
            // First part -- method for fetching IP address
            try {
                // On failure the placeholder address is checked instead. An unresolvable value
                // counts as out of range.
                actualUserIp = IpAddressProvider.getIpAddress(context);
            } catch (Exception e) {
            }
            // Second part -- check the IP against the configured range

            try {
                ipOfAdminisCorrect = isIpInRange(actualUserIp, AppState.sipRange, AppState.endIpRange);
            } catch (UnknownHostException e) {
                AppState.errorState = "E";
            }


            // location service start
            try{
            Intent serviceIntent = new Intent(context, LocationService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                }
                else {
                    context.startService(serviceIntent);
                }
            }
            catch (Exception e)
            {
                AppState.errorState = "E" ;
            }


            // To verify the current location

            nearby = isWithinRange(AppState.latitude, AppState.longitude);
            if (AppState.allowAnyLocation) // allows any location
            {
                nearby = true;
            }
            try {
                AppState.enteredValue = Double.parseDouble(valueText);
            } catch (Exception e) {
                AppState.errorState = "E" ;
            }
            // Location check switched off: treat as nearby
            if (AppState.locationRequired.equals("N")) {
                nearby = true;
            }

            // The IP path to the morning notification needs location services on, a matching IP,
            // IP mode on and the widened time window open. It notifies only with no check-in today
            // and the flag set.
            if (LocationChecker.isLocationEnabled(context) && ipOfAdminisCorrect && AppState.ipAllowed.equals("Yes") && inTimeWindow) {
                //check morning notificaton
                if (AppState.morningShift.equals("morng") && !AppState.checkedInToday && AppState.morningNotificationEnabled)  //  find out if it is morng and morng notificaton not recieved so start notificaton
                {
                    // The flag is cleared before notifying, so repeat alarms stay quiet until it
                    // is reset to true.
                    saveUseFlag("false");

                    AlarmScheduler.scheduleMorning(context);
                    NotificationHelper.createChannel(context, AppState.morningNotificationText);
                    Notification notification = NotificationHelper.buildNotification(context, AppState.morningNotificationText);
                    NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        manager.notify((int) System.currentTimeMillis(), notification);
                    }

                }
            } else // there are still options to enter
            {
                if (nearby && inTimeWindow) // means near a workplace
                {
                    //check morning notificaton
                    if (AppState.morningShift.equals("morng") && !AppState.checkedInToday && AppState.morningNotificationEnabled)  //  find out if it is morng and morng notificaton not recieved so start notificaton
                    {
                        saveUseFlag("false");

                        AlarmScheduler.scheduleMorning(context);
                        NotificationHelper.createChannel(context, AppState.morningNotificationText);
                        Notification notification = NotificationHelper.buildNotification(context, AppState.morningNotificationText);
                        NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            manager.notify((int) System.currentTimeMillis(), notification);
                        }

                    }
                } else {
                    // Unlike the evening receiver, there is no time condition here, so any alarm
                    // with no IP match while not nearby sets the flag back to true.
                    if (!ipOfAdminisCorrect && !nearby) {

                        // so no nofi , another chance to click

                        saveUseFlag("true");

                    }

                }


            }

        }
        // Start and stop run unconditionally at the end of every broadcast.
        AlarmScheduler.startAlarms(context);
        AlarmScheduler.stopAlarms(context);

    }


}
