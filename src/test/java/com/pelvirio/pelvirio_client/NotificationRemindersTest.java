package com.pelvirio.pelvirio_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

/**
 * Reminders: ActivityNotification's Save, the alarms AlarmScheduler sets, AlarmReceiver and
 * AlarmEvngReceiver posting the reminder, StartAlarmsReceiver and MyAlarmPerdayReceiver arming them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRemindersTest {
    private static final double OFFICE_LAT = Kiosk.LAT, OFFICE_LNG = Kiosk.LNG;
    /** Day checkboxes by Calendar.DAY_OF_WEEK (1 = Sunday). */
    private static final int[] DAY_BOXES = {0, R.id.sunday, R.id.mon, R.id.tue, R.id.wed, R.id.thurs, R.id.friday, R.id.saturday};

    private Application app;
    private TimeZone jvmZone;
    private long start; // the test's "now": windows are set around it

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The receivers read the JVM clock (Calendar, LocalDateTime) in the default zone: take the
        // zone where it is about noon now, so every window around now lies inside today.
        jvmZone = TimeZone.getDefault();
        // Picks the whole-hour offset that makes the local hour 12 while the minutes stay those of
        // UTC. For example, at UTC 03:10 it gives floorMod(21, 24) - 12 = +9, so local 12:10; at
        // UTC 15:10 it gives 9 - 12 = -3; at UTC 00:10 it gives -12. The windows the tests use run
        // from 180 minutes before to 301 minutes after now, so they never cross midnight.
        int offset = Math.floorMod(24 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24) - 12;
        // %+03d always writes a sign and two digits, so an offset of -3 gives "GMT-03:00" and 0
        // gives "GMT+00:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        // Taken after the zone is set. The value is zone-free milliseconds, and at() formats it in
        // whatever zone is default at the time of the call.
        start = System.currentTimeMillis();
        Kiosk.setUp(); // the kiosk stands at the office (its Main Gate)
        // what BasActivity and MainActivityLaunch read on start: entry points (the office, then one far away), fence radius,
        // no attendance yet
        AppState.entryPointLong = "1#Main Gate#" + OFFICE_LAT + "#" + OFFICE_LNG + ",2#Far Gate#0.0#0.0,";
        AppState.geoRadius = 100;
        AppState.sipRange = AppState.endIpRange = "";
        AppState.openTime = null;
        AppState.closeTime = null;
        AppState.latitude = 0;
        AppState.longitude = 0;
    }

    @After
    public void tearDown() {
        // Restores the JVM zone, including the shift made in the location-worker test, so later
        // test classes run on the real clock zone.
        TimeZone.setDefault(jvmZone);
    }

    @Test
    public void saveSchedulesTheMorningAndEveningReminders() throws Exception {
        // The morning window is 90 minutes (-30 to 60) and the evening window is 60 minutes (120
        // to 180). Both lie inside the 5-minute to 3-hour range that Save accepts.
        save(at(-30), at(60), at(120), at(180), "10", true);

        // startsWith, because more ###-separated fields follow the four times.
        assertTrue(read("notificationtime.txt").startsWith(at(-30) + "###" + at(60) + "###" + at(120) + "###" + at(180) + "###"));
        ScheduledAlarm morning = alarms(AlarmReceiver.class).get(0);
        ScheduledAlarm evening = alarms(AlarmEvngReceiver.class).get(0);
        assertEquals(at(-30), hm(morning.triggerAtTime));
        assertEquals(at(120), hm(evening.triggerAtTime));
        // Both reminder alarms repeat every minute, whatever interval was saved.
        assertEquals(60_000, morning.interval);
        assertEquals(60_000, evening.interval);
        assertEquals(1, alarms(MyAlarmPerdayReceiver.class).size());
        // The kiosk stands at the office, so the service started by Save records the office
        // position.
        assertEquals(OFFICE_LAT, AppState.latitude, 1e-6); // the LocationService that Save started

        // opened again, the evening-end picker starts at the saved end
        ActivityNotification a = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        a.findViewById(R.id.ethh).performClick();
        ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowDialog.getLatestDialog());
        // The minute is padded to two digits so the result matches the "H:mm" form that at()
        // produces.
        assertEquals(at(180), picker.getHourOfDay() + ":" + String.format("%02d", picker.getMinute()));
    }

    @Test
    public void saveRefusesWindowsAndIntervalsOutOfRange() {
        String morning = "Morning time range should be greater than 5 minute and less than 3 hours.kindly select a valid time range";
        String evening = "Evening time range should be greater than 5 minute and less than 3 hours.kindly select a valid time range";
        // A 4-minute morning window is too short. The interval of 4 would also fail, but the
        // window is checked first.
        assertEquals(morning, refusal(at(0), at(4), at(120), at(180), "4"));
        // A morning window of 181 minutes is one minute over 3 hours.
        assertEquals(morning, refusal(at(-60), at(121), at(120), at(180), "10"));
        assertEquals(morning, refusal(at(-30), "", at(120), at(180), "0")); // no window: only 0 fits the cap
        // The evening window runs 120 to 301, which is 181 minutes.
        assertEquals(evening, refusal(at(-30), at(60), at(120), at(301), "10"));
        // Both windows are valid here, so only the interval below 5 is refused.
        assertEquals("Interval time range should be greater than 5 minute and less than 3 hours.",
                refusal(at(-30), at(60), at(120), at(180), "4"));
        assertEquals("Interval time range should be greater than 5 minute and less than 3 hours.",
                refusal(at(-30), at(60), at(120), at(180), "")); // an emptied field
        // After any refusal, no alarm is set and no settings file is written.
        assertTrue(alarms(AlarmReceiver.class).isEmpty());
        assertFalse(new File(app.getFilesDir(), "notificationtime.txt").exists());
    }

    @Test
    public void saveKeepsOneLocationWorkAtTheIntervalSaved() throws Exception {
        save(at(-30), at(60), at(120), at(180), "20", true);
        // A second Save replaces the LocationWorker work instead of adding another one.
        save(at(-30), at(60), at(120), at(180), "40", true);
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag(LocationWorker.class.getName()).get();
        assertEquals(1, works.size());
        // The period is stored in milliseconds: 40 × 60,000 = 2,400,000.
        assertEquals(40 * 60_000L, WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(works.get(0).getId().toString()).intervalDuration);
    }

    @Test
    public void morningAlarmRemindsOnAWorkingDayNearTheOfficeBeforeCheckIn() {
        // false leaves every day box unchecked, today's included.
        save(at(-30), at(60), at(120), at(180), "10", false);
        fire(AlarmReceiver.class);
        assertEquals(List.of(), reminders()); // today is not a working day

        save(at(-30), at(60), at(120), at(180), "10", true);
        // An opening time dated today counts as already checked in.
        AppState.openTime = today() + " 09:00:00$opening";
        fire(AlarmReceiver.class);
        assertEquals(List.of(), reminders()); // checked in already

        AppState.openTime = null;
        fire(AlarmReceiver.class);
        assertEquals(List.of("Notification : " + at(-30)), reminders());
    }

    @Test
    public void eveningAlarmRemindsOnAWorkingDayNearTheOfficeBeforeCheckOut() {
        // These windows put now inside the evening window, 30 minutes after its start.
        save(at(-180), at(-120), at(-30), at(60), "10", false);
        fire(AlarmEvngReceiver.class);
        assertEquals(List.of(), reminders()); // today is not a working day

        save(at(-180), at(-120), at(-30), at(60), "10", true);
        AppState.openTime = today() + " 09:00:00$opening";
        // A closing time dated today counts as already checked out.
        AppState.closeTime = today() + " 17:00:00$closing";
        fire(AlarmEvngReceiver.class);
        assertEquals(List.of(), reminders()); // checked out already

        // A closing time with no date before the $ counts as not checked out.
        AppState.closeTime = "$closing";
        fire(AlarmEvngReceiver.class);
        assertEquals(List.of("Notification : " + at(-30)), reminders());
    }

    @Test
    public void anIpRangeThatIsNoAddressCountsAsOutOfRange() {
        ActivityNotification a = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        ((EditText) a.findViewById(R.id.siprange)).setText("192.168.1.300");
        save(a, at(-30), at(60), at(120), at(180), "10", true);
        fire(AlarmReceiver.class);
        assertEquals(List.of("Notification : " + at(-30)), reminders()); // near the office
    }

    @Test
    public void locationWorkersFirstRunOfADayReArmsTheRemindersAndClearsTheDaysTimes() throws Exception {
        // Save enqueues the LocationWorker, and its first run is today.
        save(at(-30), at(60), at(120), at(180), "10", true); // its first run
        // Clears the reminder alarms so that a re-arm by the worker would show.
        broadcast(EndAlarmsReceiver.class);
        Files.write(new File(app.getFilesDir(), "openclosetime.txt").toPath(), "09:00###17:00".getBytes());
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(LocationWorker.class));
        idle();
        // A later run on the same day neither re-arms the alarms nor removes the day's times.
        assertTrue(alarms(AlarmReceiver.class).isEmpty()); // the same day

        // Moves the zone 12 hours east so the local time, about noon, becomes about 0:xx the next
        // day. For example, GMT-03:00 becomes GMT+09:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", TimeZone.getDefault().getRawOffset() / 3_600_000 + 12))); // 0:xx the next day
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.from(LocationWorker.class));
        idle();
        assertEquals(1, alarms(AlarmReceiver.class).size());
        assertFalse(new File(app.getFilesDir(), "openclosetime.txt").exists());
    }

    @Test
    public void startAndPerDayAlarmsReArmTheReminders() {
        save(at(-30), at(60), at(120), at(180), "10", true);
        fire(AlarmReceiver.class);
        fire(AlarmReceiver.class);
        // The second firing on the same day posts nothing.
        assertEquals(1, reminders().size()); // one reminder a day

        broadcast(EndAlarmsReceiver.class);
        assertTrue(alarms(AlarmReceiver.class).isEmpty());
        broadcast(StartAlarmsReceiver.class);
        List<ScheduledAlarm> perDay = alarms(MyAlarmPerdayReceiver.class);
        // Sorted, because the order of the scheduled alarms is not fixed. As strings, "0:01" sorts
        // before "23:56".
        assertEquals(List.of("0:01", "23:56"), perDay.stream().map(x -> hm(x.triggerAtTime)).sorted().collect(Collectors.toList()));

        fire(perDay.get(0));
        // Firing the per-day alarm re-arms the morning reminder at the saved start.
        assertEquals(at(-30), hm(alarms(AlarmReceiver.class).get(0).triggerAtTime));
        fire(AlarmReceiver.class);
        // After the re-arm, the morning alarm posts again.
        assertEquals(2, reminders().size());
    }

    @Test
    public void firstSetupOnAKioskRegisteredThroughTheScreensOpensThePickersAndSaves() throws Exception {
        BasActivity main = registeredKiosk();
        save(notificationSettings(main), at(-30), at(60), at(120), at(180), "10", true);

        assertEquals(at(-30), hm(alarms(AlarmReceiver.class).get(0).triggerAtTime));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(LocationWorker.class.getName()).get().size());
    }

    @Test
    public void registeredIdsCheckInKeepsTheMorningReminderBack() throws Exception {
        BasActivity main = registeredKiosk();
        // The mark is made only once the device reports itself active.
        Kiosk.waitFor("the device reported active", 30, () -> main.isActive);
        Kiosk.mark(main, Kiosk.ADMIN_ID);
        save(notificationSettings(main), at(-30), at(60), at(120), at(180), "10", true);

        // The admin's mark counts as today's check-in, so the morning alarm stays silent.
        fire(AlarmReceiver.class);
        assertEquals(List.of(), reminders());
    }

    @Test
    public void settingsReadOnStartReachTheScreenAndTheReminders() throws Exception {
        registeredKiosk();
        save(at(-45), at(75), at(100), at(170), "15", true);
        // a new process: nothing loaded yet; MainActivityLaunch reads the saved file on a registered kiosk
        AppState.morningStartTime = null;
        AppState.morningStartHour = "0";
        AppState.notificationAllowed = "";
        // Only the launch screen refills the cleared fields, from notificationtime.txt.
        Robolectric.buildActivity(MainActivityLaunch.class).setup();

        ActivityNotification a = Robolectric.buildActivity(ActivityNotification.class).setup().get();
        assertEquals(at(-45), ((EditText) a.findViewById(R.id.mfhh)).getText().toString());
        assertEquals(at(170), ((EditText) a.findViewById(R.id.ethh)).getText().toString());
        assertEquals("15", ((EditText) a.findViewById(R.id.interval)).getText().toString());
        assertTrue(((RadioButton) a.findViewById(R.id.notificationyes)).isChecked());

        // The per-day receiver arms the morning alarm from the settings that were just loaded.
        broadcast(MyAlarmPerdayReceiver.class);
        assertEquals(at(-45), hm(alarms(AlarmReceiver.class).get(0).triggerAtTime));
        broadcast(AlarmLocation.class);
        fire(AlarmReceiver.class);
        assertEquals(List.of("Notification : " + at(-45)), reminders());
    }

    /** Opens the screen, sets it as the admin would (reminders on, no IP range) and taps Save. */
    private void save(String morningFrom, String morningTo, String eveningFrom, String eveningTo,
                      String interval, boolean todayIsWorkingDay) {
        CommonMethods.SetApplicationContext(app); // as MainActivityLaunch does on start
        save(Robolectric.buildActivity(ActivityNotification.class).setup().get(), morningFrom, morningTo, eveningFrom, eveningTo, interval, todayIsWorkingDay);
    }

    private void save(ActivityNotification a, String morningFrom, String morningTo, String eveningFrom, String eveningTo,
                      String interval, boolean todayIsWorkingDay) {
        a.findViewById(R.id.notificationyes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "YES"
        idle();
        // Turns off the IP-range option, so only the day and the position decide whether a
        // reminder is sent.
        a.findViewById(R.id.ipnotificationno).performClick();
        pick(a, R.id.mfhh, morningFrom);
        pick(a, R.id.mthh, morningTo);
        pick(a, R.id.efhh, eveningFrom);
        pick(a, R.id.ethh, eveningTo);
        EditText intervalEdit = a.findViewById(R.id.interval);
        intervalEdit.setText(""); // the cap follows the time fields from the field's next change
        intervalEdit.setText(interval);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (int day = 1; day <= 7; day++)
            ((CheckBox) a.findViewById(DAY_BOXES[day])).setChecked(day == today && todayIsWorkingDay);
        a.findViewById(R.id.notificationSave).performClick();
        idle();
        // Save must have started LocationService. Robolectric only records the intent, so the
        // service is created and started here by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
        // Clears the recorded start so the next Save's check sees only its own intent.
        shadowOf(app).clearStartedServices();
        idle();
    }

    /** A kiosk registered through the screens (the server stand-in's Head Office), up to its main screen. */
    private BasActivity registeredKiosk() throws Exception {
        Kiosk.register();
        return Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
    }

    /** The menu's Notification Settings. */
    private static ActivityNotification notificationSettings(BasActivity main) throws Exception {
        // performIdentifierAction returns true only when the menu handled the item.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.notification, 0));
        return Kiosk.next(main, ActivityNotification.class);
    }

    private String refusal(String morningFrom, String morningTo, String eveningFrom, String eveningTo, String interval) {
        save(morningFrom, morningTo, eveningFrom, eveningTo, interval, true);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Every refusal is shown under this title; only the message differs.
        assertEquals("Validation failed", shadowOf(d).getTitle().toString());
        return shadowOf(d).getMessage().toString();
    }

    /** Sets a time field through its picker; "" empties the field. */
    private void pick(ActivityNotification a, int field, String time) {
        if (time.isEmpty()) {
            ((EditText) a.findViewById(field)).setText("");
            return;
        }
        a.findViewById(field).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Splits "H:mm" into hour and minute. The picker's OK button then writes the field in the
        // same form.
        d.updateTime(Integer.parseInt(time.split(":")[0]), Integer.parseInt(time.split(":")[1]));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The test's start plus the given minutes, as the pickers write it ("H:mm"). */
    private String at(int minutes) {
        // If start is 12:10, then at(-30) is "11:40" and at(180) is "15:10".
        return hm(start + minutes * 60_000L);
    }

    private static String hm(long millis) {
        // H has no leading zero, matching what the pickers write. The zone is the default at the
        // time of the call.
        return new SimpleDateFormat("H:mm").format(new Date(millis));
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm x : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms())
            if (shadowOf(x.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) found.add(x);
        return found;
    }

    private void fire(Class<?> receiver) {
        // Takes the first alarm set for that receiver. It throws if none is set.
        fire(alarms(receiver).get(0));
    }

    /** Fires an alarm in a process that the alarm started: CommonMethods has no context there. */
    private void fire(ScheduledAlarm alarm) {
        CommonMethods.context = null;
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
    }

    private void broadcast(Class<?> receiver) {
        app.sendBroadcast(new Intent(app, receiver));
        idle();
    }

    /** Texts of the attendance reminders posted (LocationService's own notification left out). */
    private List<String> reminders() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> NotificationHelper.CHANNEL_ID.equals(n.getChannelId()))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .collect(Collectors.toList());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    private static void idle() {
        // Runs every task already posted to the main looper, including dialog and receiver
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
