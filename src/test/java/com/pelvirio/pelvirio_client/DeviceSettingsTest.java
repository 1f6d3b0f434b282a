package com.pelvirio.pelvirio_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** Device settings, the password dialogs, sleep/wake, the scheduled reboot, out-of-service and terms. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Any value other than Global.clientPassword.
     */
    private static final String WRONG = "0000";

    @Before
    public void setUp() throws Exception {
        Kiosk.setUp();
        Kiosk.register();
        // as the notification screen leaves them (without them MainActivityLaunch turns the reboot on)
        write("usenotification.txt", "true");
        write("evngnotification.txt", "true");
        AppState.inputLockFlag = "N";
    }

    @Test
    public void settingsAreSavedAndAppliedWhenTheMainScreenOpens() throws Exception {
        ActivitySetting settings = (ActivitySetting) Kiosk.launch(ActivitySetting.class);
        // Times are stored as hour:minute without zero padding, so 22:00 is "22:0".
        assertEquals("22:0", read("sleepTime.txt"));
        assertEquals("22", text(settings, R.id.editTextDOutH));

        click(settings, R.id.checkBoxSleepWake);
        type(settings, R.id.editTextDOutH, "21");
        type(settings, R.id.editTextDOutM, "30");
        click(settings, R.id.checkBoxReboot);
        type(settings, R.id.editTextRebootH, "3");
        type(settings, R.id.editTextRebootM, "15");
        type(settings, R.id.editTextRebootF, "6");
        click(settings, R.id.radioButtonLandScape);
        click(settings, R.id.buttonSave);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save the settings?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving restarts through MainActivityLaunch, which applies the settings on the way to the
        // main screen.
        assertEquals(MainActivityLaunch.class, Kiosk.startedClass(shadowOf(settings).getNextStartedActivity()));

        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertNotNull("sleep/wake check", Kiosk.alarmFor(ScheduleAlarmReceiver.class));
        assertNotNull("reboot check", Kiosk.alarmFor(ScheduleAlarmReceiverForReboot.class));
        assertEquals("21:30 3:15 6", read("sleepTime.txt") + " " + AppState.rebootHour + ":" + AppState.rebootMinute + " " + AppState.rebootFrequency);
    }

    @Test
    public void invalidSleepTimeRebootTimeOrFrequencyIsNotSaved() throws Exception {
        ActivitySetting settings = (ActivitySetting) Kiosk.launch(ActivitySetting.class);
        click(settings, R.id.checkBoxSleepWake);
        type(settings, R.id.editTextDOutH, "24");
        // Hours run 0 to 23.
        assertRefused(settings, "Please Check Sleep Time");

        type(settings, R.id.editTextDOutH, "21");
        click(settings, R.id.checkBoxReboot);
        type(settings, R.id.editTextRebootH, "25");
        type(settings, R.id.editTextRebootM, "0");
        type(settings, R.id.editTextRebootF, "6");
        // A reboot hour of 25 is refused with the same message as the sleep time.
        assertRefused(settings, "Please Check Sleep Time");

        type(settings, R.id.editTextRebootH, "3");
        type(settings, R.id.editTextRebootF, "5");
        // Allowed frequencies are 0 and the divisors of 24; 5 is neither.
        assertRefused(settings, "Reboot Frequency Values Shoulb Be 0,1,2,3,4,6,8,12,24");
        // A refused save leaves useSleepWake.txt at false though the box was ticked.
        assertEquals("false", read("useSleepWake.txt"));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void passwordDialogsOpenTheirTargetsOnTheClientPassword() throws Exception {
        Path log = Kiosk.suLog();
        // Only what su logs from here on counts; earlier tests may have written to the same log.
        long logged = size(log);
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);

        enter(shown(new DialogPasswordForBrowser(main)), Global.clientPassword);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://attendance.gov.in", browser.getAction() + " " + browser.getData());

        enter(shown(new DialogPasswordForReboot(main)), Global.clientPassword);
        // The su call may land after the click returns, so the log is polled.
        Kiosk.waitFor("su -c reboot in " + log, 10, () -> logged(log, logged).contains("su -c reboot"));

        enter(shown(main, new DialogMinimize()), Global.clientPassword);
        assertTrue(main.isFinishing());

        enter(shown(main, new DialogPassword()), Global.clientPassword);
        assertEquals(ActivitySetting.class, Kiosk.startedClass(shadowOf(main).getNextStartedActivity()));
    }

    @Test
    public void wrongPasswordLeavesEachDialogOpenAndDoesNothing() throws Exception {
        Path log = Kiosk.suLog();
        long logged = size(log);
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);

        for (Dialog d : new Dialog[] {shown(new DialogPasswordForBrowser(main)), shown(new DialogPasswordForReboot(main)),
                shown(main, new DialogMinimize()), shown(main, new DialogPassword())}) {
            enter(d, WRONG);
            assertTrue(d.isShowing());
        }
        // Gives any delayed action time to run before asserting none happened.
        Kiosk.idle(2);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertEquals("", logged(log, logged));
    }

    @Test
    public void outOfServiceClosesOnlyOnThePasswordAndTermsCloseAfterTenSeconds() throws Exception {
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        // Static, so reset to keep an earlier test's value from carrying over.
        DialogOutOfService.count = 0;
        Dialog outOfService = main.outOfServiceDialog;
        outOfService.show();
        EditText password = outOfService.findViewById(R.id.editTextPassword);
        View close = outOfService.findViewById(R.id.imageViewClose);
        assertEquals(View.GONE, password.getVisibility());
        // The first close only reveals the password field; the dialog closes on the client
        // password alone.
        close.performClick();
        assertEquals(View.VISIBLE, password.getVisibility());
        password.setText(WRONG);
        close.performClick();
        assertTrue(outOfService.isShowing());
        password.setText(Global.clientPassword);
        close.performClick();
        assertFalse(outOfService.isShowing());

        main.findViewById(R.id.conditions).performClick();
        assertTrue(main.dialogTermCondition.isShowing());
        // Still up after 8 s and gone within 5 s more: it closes between 8 and 13 s.
        Kiosk.idle(8);
        assertTrue(main.dialogTermCondition.isShowing());
        Kiosk.waitFor("the terms to close", 5, () -> !main.dialogTermCondition.isShowing());
    }

    @Test
    public void sleepTimeClosesTheMainScreen() throws Exception {
        Calendar now;
        BasActivity main;
        // Retried while the minute turns during setup, since the sleep time is this minute and
        // must still be when the check runs.
        do {
            now = freshMinute();
            int hour = now.get(Calendar.HOUR_OF_DAY), minute = now.get(Calendar.MINUTE);
            write("useSleepWake.txt", "true");
            write("sleepTime.txt", hour + ":" + minute);
            // the last sleep: yesterday at this minute
            Calendar yesterday = (Calendar) now.clone();
            yesterday.add(Calendar.DATE, -1);
            // Calendar.MONTH counts from 0. A last sleep yesterday means today's has not happened
            // yet.
            write("lastSleepCalled.txt", yesterday.get(Calendar.YEAR) + ":" + yesterday.get(Calendar.MONTH) + ":" + yesterday.get(Calendar.DATE) + ":" + hour + ":" + minute);
            main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        } while (minuteTurned(now));
        assertEquals("S", ((TextView) main.findViewById(R.id.textViewWiFiStrength)).getText().toString());

        // The check alone leaves the screen open; the sleep receiver closes it.
        Kiosk.fireAlarm(ScheduleAlarmReceiver.class); // "ScheduleAlarm": the check finds the sleep time
        Kiosk.idle(1);
        assertFalse(main.isFinishing());
        Kiosk.fireAlarm(SleepReceiver.class); // "SleepCalled"
        Kiosk.waitFor("the main screen to close", 5, main::isFinishing);
    }

    @Test
    public void scheduledRebootRunsSuAtTheRebootTime() throws Exception {
        Path log = Kiosk.suLog();
        long logged = size(log);
        Calendar now;
        BasActivity main;
        do {
            now = freshMinute();
            write("useReboot.txt", "true");
            write("rebootTime.txt", now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
            write("rebootFrequency.txt", "1");
            main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        } while (minuteTurned(now));
        AppState.startTime = new Date(System.currentTimeMillis() - 75 * 60 * 1000L); // up an hour and a quarter
        AppState.rebootCheckCount = 9; // nine checks before this one

        Kiosk.fireAlarm(ScheduleAlarmReceiverForReboot.class); // "ScheduleAlarmReboot"
        Kiosk.waitFor("su -c reboot in " + log, 10, () -> logged(log, logged).contains("su -c reboot"));
        // The reboot does not finish the main screen itself.
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainScreenHoldsNoWakeLockOncePaused() throws Exception {
        Intent start = Kiosk.waitForStart(Kiosk.launch(MainActivityLaunch.class));
        ActivityController<BasActivity> screen = Robolectric.buildActivity(BasActivity.class, start).create();
        PowerManager.WakeLock created = ShadowPowerManager.getLatestWakeLock();
        // The wake lock created on create must be released by the time of pause.
        screen.start().postCreate(null).resume().visible().pause();
        assertFalse(created.isHeld());
    }

    @Test
    public void tenBackspacesToggleWifiAndTenResetsRestartIt() throws Exception {
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Keeps the screen's own WiFi flag in step with the enabled radio.
        main.wifiOn = true;

        // Nine presses change nothing; the tenth toggles WiFi.
        for (int i = 0; i < 9; i++) click(main, R.id.bck);
        assertTrue(wifi.isWifiEnabled());
        click(main, R.id.bck);
        assertFalse(wifi.isWifiEnabled());

        for (int i = 0; i < 9; i++) click(main, R.id.reset);
        assertFalse(wifi.isWifiEnabled());
        // The tenth reset turns WiFi back on.
        click(main, R.id.reset);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void savedNetworkSwitchTurnsToMobileDataAfterThreeTimeOutsOnceRestarted() throws Exception {
        ActivitySetting settings = (ActivitySetting) Kiosk.launch(ActivitySetting.class);
        // Enables the network switch with the WiFi-off option.
        click(settings, R.id.checkBoxNetworkExp);
        click(settings, R.id.radioButtonWifiOff);
        click(settings, R.id.radioButtonPortrait);
        click(settings, R.id.buttonSave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = (ActivitySetting) Kiosk.launch(ActivitySetting.class); // opened again and saved as it shows the settings
        click(settings, R.id.buttonSave);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppState.networkSwitch = AppState.networkExp = false; // a restarted process: only the saved file tells
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        Kiosk.waitFor("the device reported active", 30, () -> main.isActive);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        // With the stub server stopped every request times out.
        StubServer.get().stop(); // every mark's request now fails
        for (String id : new String[] {"23456789", "34567890", "45678901"}) {
            Kiosk.capture(main, id);
            Kiosk.waitFor("the time-out message", 30, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && "Request Time Out Please try Again!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // Dismissed so the next wait sees the next time-out's dialog, not this one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // Three time-outs in a row switch to mobile data and turn WiFi off.
        assertEquals("Switching To Mobile Data......", ShadowToast.getTextOfLatestToast());
        assertFalse(wifi.isWifiEnabled());
    }

    // ---------------------------------------------------------------------------------------------

    private static void assertRefused(ActivitySetting settings, String message) {
        click(settings, R.id.buttonSave);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cannot Save: " + message, shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, when the minute is past its half, for the next one, so that a test's minute outlasts it. */
    private static Calendar freshMinute() throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Past second 30, sleeps to second 1 of the next minute: at second 45 that is 16 s.
        if (now.get(Calendar.SECOND) > 30) Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
        // Read again so the minute is the one after the sleep.
        now.setTime(new Date());
        return now;
    }

    /** Whether the minute has turned, or will in 5 s (a cold start of the main screen can outlast it). */
    private static boolean minuteTurned(Calendar then) {
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.SECOND, 5);
        return soon.get(Calendar.MINUTE) != then.get(Calendar.MINUTE);
    }

    private static Dialog shown(Dialog d) {
        d.show();
        return d;
    }

    private static Dialog shown(BasActivity main, DialogFragment f) {
        f.show(main.getFragmentManager(), null);
        // DialogFragment.show only commits a transaction; the dialog exists once it has run, so
        // getDialog would be null without this.
        main.getFragmentManager().executePendingTransactions();
        return f.getDialog();
    }

    private static void enter(Dialog d, String password) {
        ((EditText) d.findViewById(R.id.editTextPassword)).setText(password);
        d.findViewById(R.id.buttonPassword).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void write(String name, String text) throws Exception {
        Files.write(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name)), StandardCharsets.UTF_8);
    }

    private static long size(Path log) throws Exception {
        // 0 before su has logged anything.
        return Files.exists(log) ? Files.size(log) : 0;
    }

    /** What the su stand-in logged after the first skip bytes. */
    private static String logged(Path log, long skip) {
        try {
            byte[] all = Files.exists(log) ? Files.readAllBytes(log) : new byte[0];
            // Skips what was logged before; e.g. 120 bytes then, 150 now: the last 30 bytes.
            return new String(all, (int) skip, all.length - (int) skip, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Unchecked, so logged can be called inside the waitFor conditions.
            throw new AssertionError(e);
        }
    }
}
