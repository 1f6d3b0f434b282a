/*
 * Schedules the app's repeating alarms with AlarmManager. startAlarms arms two daily RTC_WAKEUP
 * alarms, at 23:56 and at 00:01, and both deliver to MyAlarmPerdayReceiver. That receiver calls
 * scheduleMorning and scheduleEvening, which arm minute-repeating AlarmReceiver and
 * AlarmEvngReceiver alarms. Those two methods also refresh the office coordinates, write shift
 * markers and notification text into AppState, and start LocationService in the foreground. Each
 * alarm is keyed by its receiver class plus request code, so calling a schedule method again
 * replaces its earlier alarm instead of adding a second one.
 */
package com.pelvirio.pelvirio_client;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class AlarmScheduler {

    /**
     * Both alarms go to MyAlarmPerdayReceiver, so the morning and evening reminders are re-armed
     * twice around each midnight.
     */
    public static void startAlarms(Context context) {
        scheduleNightAlarm(context);
        scheduleMidnightAlarm(context);
    }

    public static void stopAlarms(Context context) {
        // Nothing to cancel: AlarmReceiver and AlarmEvngReceiver call this after every broadcast,
        // so cancelAlarm here would end the morning reminder inside its window.
    }

    public static void scheduleMidnightAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MyAlarmPerdayReceiver.class);
        int pendingIntentFlag2 = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 1 keeps this alarm apart from scheduleNightAlarm's, which uses code 0.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, alarmIntent, pendingIntentFlag2);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Today's date and the current milliseconds are kept; only hour, minute and second are
        // replaced. If AppState.alarmSecond is not an integer, parseInt throws and nothing is
        // scheduled.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 1);
        cal.set(Calendar.SECOND, Integer.parseInt(AppState.alarmSecond));
        Calendar updateCal = Calendar.getInstance();
        // Example: called at 10:00, today's 00:01 has already passed, so the first fire moves to
        // 00:01 tomorrow, about 14 hours away, and INTERVAL_DAY repeats it from there.
        if (cal.before(updateCal)) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // setRepeating is inexact on current Android, so the system may deliver the broadcast
        // somewhat later than the computed time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    public static void scheduleNightAlarm(Context context) {
        AlarmManager alarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent2 = new Intent(context, MyAlarmPerdayReceiver.class);
        int pendingIntentFlag3 = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 here does not clash with request code 0 for AlarmReceiver in
        // scheduleMorning, because the target component is part of what makes two PendingIntents
        // match.
        PendingIntent pending2 = PendingIntent.getBroadcast(context, 0, alarmIntent2, pendingIntentFlag3);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(System.currentTimeMillis());
        // Fires at 23:56, which is four minutes before midnight.
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 56);
        cal2.set(Calendar.SECOND, Integer.parseInt(AppState.alarmSecond));
        Calendar updateCal2 = Calendar.getInstance();
        // Example: called at 23:58, today's 23:56 is past, so the first fire is 23:56 tomorrow,
        // almost a full day later.
        if (cal2.before(updateCal2)) {
            cal2.add(Calendar.DAY_OF_MONTH, 1);
        }
        alarmManager2.setRepeating(AlarmManager.RTC_WAKEUP, cal2.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending2);
    }

    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The receiver class, request code and flags are the same as in scheduleMorning, so this
        // PendingIntent matches that alarm and cancel removes it. The evening and per-day alarms
        // are left running.
        Intent intent = new Intent(context, AlarmReceiver.class);
        int pendingIntentFlag4 = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag4);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Schedules the evening AlarmEvngReceiver alarm. It repeats every minute starting from
     * eveningStartHour:eveningStartMinute:evngSecond.
     */
    public static void scheduleEvening(Context context) {
        // Runs first so the office coordinates are refreshed from AppState.locationEntryPoint
        // before the service and alarm start.
        parseGpsCoordinates();
        AppState.eveningShift = "evng";
        Calendar updateCal = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.eveningStartHour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(AppState.eveningStartMinute));
        // A non-numeric start value makes parseInt throw after eveningShift has already been set
        // and before any alarm is armed. The calendar also keeps the current milliseconds.
        calendar.set(Calendar.SECOND, Integer.parseInt(AppState.evngSecond));
        // The raw strings are joined without padding, so hour "9" and minute "5" give
        // "Notification : 9:5".
        AppState.eveningNotificationText = "Notification : " + AppState.eveningStartHour + ":" + AppState.eveningStartMinute;

        // Example: with a start of 18:30:00, a call at 17:00 keeps today's 18:30, while a call at
        // 19:00 moves the first fire to 18:30 tomorrow. After that the alarm repeats every 60000
        // ms.
        if (updateCal.after(calendar)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmEvngReceiver.class);
        int pendingIntentFlag8 = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent eveningPendingIntent = PendingIntent.getBroadcast(context, 2, myIntent, pendingIntentFlag8);
        // With no AlarmManager, neither the service nor the alarm is started.
        if (manager != null) {
            try {
                // A failed service start is only recorded in errorFlag; the alarm is still set.
                ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
            } catch (Exception e) {
                AppState.errorFlag = "E";
            }
            manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (long) (1 * 60 * 1000), eveningPendingIntent);

        }
    }

    /**
     * Schedules the morning AlarmReceiver alarm, repeating every minute from
     * morningStartHour:morningStartMinute:alarmSecond.
     */
    public static void scheduleMorning(Context context) {
        parseGpsCoordinates();
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
        String day = format.format(Calendar.getInstance().getTime());
        Calendar updateCal = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.morningStartHour));
        calendar.set(Calendar.MINUTE, Integer.parseInt(AppState.morningStartMinute));
        // The seconds come from alarmSecond, the same value the per-day alarms use.
        calendar.set(Calendar.SECOND, Integer.parseInt(AppState.alarmSecond));
        AppState.morningNotificationText = "Notification : " + AppState.morningStartHour + ":" + AppState.morningStartMinute;
        // Example: with a start of 08:00, a call at 07:30 fires today, while a call at 09:00 moves
        // the first fire to 08:00 tomorrow.
        if (updateCal.after(calendar)) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        AppState.morningShift = "morng";
        Calendar tempCal = Calendar.getInstance();
        tempCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(AppState.sleepHour));
        tempCal.set(Calendar.MINUTE, Integer.parseInt(AppState.sleepMinute));
        tempCal.set(Calendar.SECOND, Integer.parseInt(AppState.sleepSecond));

        try {
            ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
        } catch (Exception e) {
            AppState.errorFlag = "E";
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, AlarmReceiver.class);
        int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // AlarmReceiver with request code 0 is the key that cancelAlarm rebuilds.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, pendingIntentFlag);

        if (alarmManager != null) {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, LocationService.class));
            } catch (Exception e) {
                AppState.errorFlag = "E";
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), (long) (1 * 60 * 1000), pendingIntent);

        }
    }
    /**
     * Reads gps_lat and gps_long from AppState.locationEntryPoint into AppState.officeLatitude and
     * officeLongitude.
     */
    public static void parseGpsCoordinates() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            StringReader sr = new StringReader(AppState.locationEntryPoint);
            InputSource is = new InputSource(sr);
            // Any failure is caught below and leaves the coordinates as they were. That includes a
            // null locationEntryPoint, which makes the StringReader constructor throw, and
            // malformed XML.
            Document doc = db.parse(is);
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            // The path runs from the root xml element through entry_point and item. A
            // string-valued XPath returns the first match's text, or an empty string when nothing
            // matches, and parseDouble rejects the empty string.
            XPathExpression expr = xpath.compile("/xml/entry_point/item/gps_lat");
            String lat = (String) expr.evaluate(doc, XPathConstants.STRING);
            expr = xpath.compile("/xml/entry_point/item/gps_long");
            String longi = (String) expr.evaluate(doc, XPathConstants.STRING);
            // A value that is not a number throws and leaves both fields unchanged.
            AppState.officeLatitude = Double.parseDouble(lat);
            AppState.officeLongitude = Double.parseDouble(longi);
        } catch (Exception e) {
            // Error parsing XML
        }
    }
}
