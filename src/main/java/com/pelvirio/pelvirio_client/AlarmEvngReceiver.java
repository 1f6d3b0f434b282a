package com.pelvirio.pelvirio_client;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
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
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Broadcast receiver for the evening alarm. It refreshes the cached location, works out today's
 * check-in and check-out state, then decides from IP range, distance and time window whether to
 * post the evening notification and what to store in the evening flag file.
 */
public class AlarmEvngReceiver extends BroadcastReceiver {

    private FusedLocationProviderClient locationClient;

    Double nearestDistance;

    /**
     * Instance fields live only for one broadcast, because Android makes a new receiver object for
     * each delivery. State that must outlast it goes to AppState or the flag file.
     */
    boolean nearby = false;
    boolean inTimeWindow = false;

    String valueText;
    Context context;


    /**
     * Gives the full weekday name in the device locale. The day-name fields must be stored in that
     * same locale and spelling, or no day will ever match.
     */
    private String currentDayName() {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(Calendar.getInstance().getTime());
    } //تنسيق اليوم ليوضع مثل sunday or monday or tuesday

    /**
     * Compares addresses as unsigned big integers built from their raw bytes, so the range is
     * inclusive at both ends. All three values must be the same family; an IPv4 address has 4
     * bytes and an IPv6 address 16, so mixing them gives sizes that cannot be compared in a useful
     * way. A value that is not a literal address is resolved through DNS, and an unknown host
     * throws.
     */
    public static boolean isIpInRange(String ipAddress, String startIpAddress, String endIpAddress) throws java.net.UnknownHostException {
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
     * Sets inTimeWindow from today's evening start and end times, with both ends inclusive.
     * Outside the window it stops LocationService and schedules the next evening alarm as a side
     * effect. The AppState hour, minute and second strings must be numeric, or parseInt throws out
     * of onReceive.
     */
    public void checkTimeWindow() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Calendar.set keeps today's date, so a window that runs past midnight, where the end is
        // before the start, never counts as in range.
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.eveningStartHour));
        startTime.set(Calendar.MINUTE, Integer.parseInt(AppState.eveningStartMinute));
        startTime.set(Calendar.SECOND, Integer.parseInt(AppState.eveningStartSecond));
        String startTimeString = sdf.format(startTime.getTime());

        Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.eveningEndHour));
        endTime.set(Calendar.MINUTE, Integer.parseInt(AppState.eveningEndMinute));
        endTime.set(Calendar.SECOND, Integer.parseInt(AppState.eveningEndSecond));
        String endTimeString = sdf.format(endTime.getTime());

        // java.time only exists from API 26. On older devices the window is always treated as
        // closed, so no evening notification is posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime start = LocalDateTime.parse(startTimeString, dtf);
            LocalDateTime end = LocalDateTime.parse(endTimeString, dtf);
            LocalDateTime current = LocalDateTime.now();
            boolean inRange = (current.isAfter(start) || current.isEqual(start)) &&
                    (current.isBefore(end) || current.isEqual(end));
            if (inRange) {
                inTimeWindow = true;
            } else {
                inTimeWindow = false;
                Intent serviceIntent = new Intent(context, LocationService.class);
                context.stopService(serviceIntent);
                AlarmScheduler.scheduleEvening(context);
            }
        } else {
            inTimeWindow = false;
        }
    }

    /**
     * The x1 and y1 parameters are not used; the device position is read from AppState.latitude
     * and longitude instead.
     */
    public boolean isWithinRange(double x1, double y1) {

        // The cast cuts off any fraction, so a radius of 99.9 becomes 99.
        int fenceRadius = (int) AppState.geoRadius;  // fence radius in meters
        List<String> distances = new ArrayList<String>();
        Location loc1 = new Location("locationA");

        // entryPointLong is a comma-separated list of quoted entries with fields split by '#'.
        // Index 1 is the name, 2 the latitude and 3 the longitude. An entry with fewer than four
        // fields throws ArrayIndexOutOfBounds, and a non-numeric coordinate throws
        // NumberFormatException.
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
            // Keeps the smallest distance, so the nearest office reaches the return. With an empty
            // list, split gives a single "" entry, which fails at array2[2] before the return.
            Double distance = Double.valueOf(loc1.distanceTo(loc2));
            if (nearestDistance == null || distance < nearestDistance) nearestDistance = distance;
            distances.add("" + distance.intValue());



        }

        return nearestDistance < fenceRadius;  // تعيد صواب اذا كانت المسافة الى أقرب مكتب في القائمة اقل من طول السياج
    }


    /**
     * Reads the evening flag file into AppState.eveningNotificationEnabled. A missing file, an
     * unreadable file or content over 500000 characters leaves the previous value unchanged. Any
     * text other than "true", ignoring case, gives false.
     */
    public void loadEvngFlag() {
        FileReader fileReader;
        BufferedReader bufferedReader = null;
        try {
            // File holding the evening flag
            File flagFile = new File(context.getFilesDir() + File.separator + "evngnotification.txt");
            // Read the file
            fileReader = new FileReader(flagFile);
            // Buffer to read the file
            bufferedReader = new BufferedReader(fileReader);
            int read;
            StringBuffer stringBuffer = new StringBuffer();
            // Read the file as long as something is in there
            while ((read = bufferedReader.read()) != -1) {
                // read text and save it as a character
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
            AppState.eveningNotificationEnabled = Boolean.parseBoolean(stringBuffer.toString());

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
     * Overwrites the evening flag file with the given text and then reloads it, so AppState
     * follows what is on disk. If the write failed, the reload keeps the previous flag.
     */
    public void saveEvngFlag(String text) {

    BufferedWriter bufferedWriter = null;

        try {
            // Create a BufferedWriter to write the string into the file
            bufferedWriter = new BufferedWriter(new FileWriter(new File(context.getFilesDir() + File.separator + "evngnotification.txt")));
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
        loadEvngFlag();
    }

    /**
     * Order matters. The location request is asynchronous, so the AppState coordinates used below
     * still come from an earlier fix, not the one requested here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        final int API = android.os.Build.VERSION.SDK_INT;
        try {
            locationClient = LocationServices.getFusedLocationProviderClient(context);
        } catch (Exception e) {
            AppState.errorState = "E";
        }
        try {
            // If getFusedLocationProviderClient threw, locationClient is null here; the outer
            // catch absorbs the resulting exception.
            Task<Location> task = locationClient.getLastLocation();
            task.addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        try {
                            AppState.latitude = location.getLatitude();
                            AppState.longitude = location.getLongitude();
                        } catch (Exception e) {
                            // Handle exception
                        }
                    }
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Handle exception
                }
            });
        } catch (Exception e) {
        }
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
        Date openDate = null;
        try {
            // The first 10 characters must be yyyy-MM-dd. An empty or short openTime throws and
            // counts as not checked in today.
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
        //خاص فحص انصراف بالحقل المسائي
        checkTimeWindow();


        String current_day = currentDayName();
        // Alarms must be switched on and today must match one of the seven configured work days.
        // Otherwise the whole decision block is skipped and only the alarms are restarted.
        if (AppState.notificationAllowed.equals("Yes") && (AppState.mondayName.equals(current_day) || AppState.tuesdayName.equals(current_day) || AppState.wednesdayName.equals(current_day) || AppState.thursdayName.equals(current_day) || AppState.fridayName.equals(current_day) || AppState.saturdayName.equals(current_day) || AppState.sundayName.equals(current_day))) // session which deals with the method to find out if everything done successfully as per admin wishes
        {
            // Start the location service

            try{
                Intent serviceIntent = new Intent(context, LocationService.class);
                if (API >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context,serviceIntent );
                }else {
                    context.startService(serviceIntent);
                }
            }
            catch (Exception e)
            {
                AppState.errorState = "E";
            }


            boolean ipOfAdminisCorrect = false;

            // If IpAddressProvider throws, this placeholder is checked against the range. An
            // unparsable value or range end throws UnknownHostException, which counts as out of
            // range.
            String actualUserIp = "00.00.00.00";

            // First part -- method for fetching IP address
            try {
                actualUserIp = IpAddressProvider.getIpAddress(context);
            } catch (Exception e) {
            }

            // Second part -- check the IP against the configured range

            try {
                ipOfAdminisCorrect = isIpInRange(actualUserIp, AppState.sipRange, AppState.endIpRange);
            } catch (UnknownHostException e) {
                AppState.errorState = "E";
            }
            // Start location method

            try{

                Intent serviceIntent = new Intent(context, LocationService.class);
                if (API >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                }
            }
            catch (Exception e)
            {
                AppState.errorState = "E";
            }

            // The order of overrides matters. allowAnyLocation or locationRequired "N" force
            // nearby to true after the distance check, so a parse failure in isWithinRange still
            // ends the broadcast first.
            nearby = isWithinRange(AppState.latitude, AppState.longitude);

            if (AppState.allowAnyLocation) // allows any location
            {
                nearby = true;
            }

            try {
                // valueText is never assigned in this class, so parsing fails and errorState is
                // set to "E" each time.
                AppState.enteredValue = Double.parseDouble(valueText);

            } catch (Exception e) {
                AppState.errorState = "E";
            }
            // pastEveningEnd is true once the current time is past today's evening end time.
            Calendar final_exit_hour_time_eve = Calendar.getInstance();
            final_exit_hour_time_eve.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.eveningEndHour));
            final_exit_hour_time_eve.set(Calendar.MINUTE, Integer.parseInt(AppState.eveningEndMinute));
            final_exit_hour_time_eve.set(Calendar.SECOND, Integer.parseInt(AppState.eveningEndSecond));
            boolean pastEveningEnd = Calendar.getInstance().after(final_exit_hour_time_eve);


            // Location check switched off: treat as nearby
            if (AppState.locationRequired.equals("N")) {
                nearby = true;
            }
            // The IP path needs location services on, an address inside the admin range, IP mode
            // on and the time window open. It notifies if an evening shift is set, there is no
            // check-out today and the flag allows it.
            if (LocationChecker.isLocationEnabled(context) && ipOfAdminisCorrect && AppState.ipAllowed.equals("Yes") && inTimeWindow) {
                // check evng notificaton
                if (AppState.eveningShift.equals("evng") && !AppState.checkedOutToday && AppState.eveningNotificationEnabled)  //  find out if it is evng and evng notificaton not recieved so start notificaton
                {
                    // The flag is stored as false before notifying, so later alarms the same day
                    // do not repeat the notification until something sets it back to true.
                    saveEvngFlag("false");

                    NotificationHelper.createChannel(context, AppState.eveningNotificationText);
                    Notification notification = NotificationHelper.buildNotification(context, AppState.eveningNotificationText);
                    NotificationManager manager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // The current time cast to int serves as the notification id, so each
                        // notification gets a new id and none replaces an earlier one.
                        manager.notify((int) System.currentTimeMillis(), notification);
                    }
                }
            } else // there are still options to enter
            {
                if (nearby && inTimeWindow) // means near a workplace
                {
                    // check evng notificaton
                    if (AppState.eveningShift.equals("evng") && !AppState.checkedOutToday && AppState.eveningNotificationEnabled)  //  find out if it is evng and evng notificaton not recieved so start notificaton
                    {
                        saveEvngFlag("false");
                        AlarmScheduler.scheduleEvening(context);
                        NotificationHelper.createChannel(context, AppState.eveningNotificationText);
                        Notification notification = NotificationHelper.buildNotification(context, AppState.eveningNotificationText);
                        NotificationManager manager_ = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                        if (manager_ != null) {
                            manager_.notify((int) System.currentTimeMillis(), notification);
                        }
                    }


                } else if (!nearby && AppState.eveningShift.equals("evng") && !AppState.checkedOutToday && AppState.checkedInToday && AppState.eveningNotificationEnabled && pastEveningEnd && AppState.closeTime.equals("")) // checked in today, evening end time passed and no check-out yet
                {
                    saveEvngFlag("false");

                    AlarmScheduler.scheduleEvening(context);
                    NotificationHelper.createChannel(context, AppState.eveningNotificationText);
                    Notification notification = NotificationHelper.buildNotification(context, AppState.eveningNotificationText);
                    NotificationManager manager_ = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
                    if (manager_ != null) {
                        manager_.notify((int) System.currentTimeMillis(), notification);
                    }
                } else {
                    // With no IP match, not nearby and the end time not yet passed, the flag is
                    // set back to true so a later alarm can still notify.
                    if (!ipOfAdminisCorrect && !nearby && !pastEveningEnd) {
                        // so no nofi , another chance to click

                        saveEvngFlag("true");

                    }

                }


            }

        }
        // Alarms are started and then stopped on every broadcast, whatever path was taken above.
        AlarmScheduler.startAlarms(context);
        AlarmScheduler.stopAlarms(context);



    }


}
