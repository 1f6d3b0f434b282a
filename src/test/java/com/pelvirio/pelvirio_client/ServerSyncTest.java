package com.pelvirio.pelvirio_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** The main screen's server sync: status, ping cycle, announcements, version check, and the device statuses. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.setUp();
        // AppState is static, so values left by earlier tests are reset here.
        AppState.baseUrl = null;
        AppState.pingFailures = 0;
        AppState.activeStatus = null;
        Kiosk.register();
    }

    private static BasActivity open() throws InterruptedException {
        return Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
    }

    @Test
    public void statusReplySetsTheTimeoutAndItsConfigFlagStartsTheConfigUpdate() throws Exception {
        // Starts from 20 s so that the change to the 30 s from the status reply shows.
        AppState.timeoutMillis = 20000;
        // Only the second flag is Y; the test expects it to start the config update.
        server.setForcePing("N,Y,N");
        BasActivity main = open();

        Kiosk.waitFor("the config update", 30, () -> !server.posts("configUpdatePath").isEmpty());
        assertEquals(30 * 1000, AppState.timeoutMillis);
        StubServer.Post config = server.posts("configUpdatePath").get(0);
        assertEquals(server.device("KIOSK-HO-01").hash, config.get("hash"));
        assertEquals("LOC-HO-1", config.get("loc_id"));
        assertEquals("3.9", server.posts("deviceRdUpdatePath").get(0).get("software_version"));
        // The first flag is N, so no ping is sent.
        assertTrue(server.posts("pingNicPath").isEmpty());
        assertTrue(((TextView) main.findViewById(R.id.digitalClock1)).getText().toString().matches("\\d+:\\d\\d:\\d\\d"));
    }

    @Test
    public void geofenceFlagUpdatesPolicyAndEntryPointAndTheHeaderFillsFromTheServer() throws Exception {
        AppState.entryPointId = null; // no mark since the screen opened
        BasActivity main = open();
        Kiosk.waitFor("the server status", 30, () -> !server.posts("serverStatusNicPath").isEmpty());
        Thread.sleep(1000); // times are to the second: the policy changes after the registration
        server.setGeofencePolicy("KIOSK-HO-01", "Y", "150", "N", "Y", "N");
        server.setEntryPointLocation("EP-HO-1", 28.6145, 77.2098);
        // Only the third flag is Y; the test expects it to drive the geofence status update.
        server.setForcePing("N,N,Y");

        main.callAsynchronousServerStatus();
        Kiosk.waitFor("the geofence status update", 30, () -> !server.posts("geofenceUpdateStatusPath").isEmpty());
        assertEquals("Y", server.posts("geofenceUpdateStatusPath").get(0).get("latlong_updated"));
        assertEquals("LOC-HO-1", server.posts("changeEntryPointPath").get(0).get("loc_id"));
        String header = ((TextView) main.findViewById(R.id.textViewHeader)).getText().toString();
        assertTrue(header, header.contains("Organization: Pelvirio Head Office, Building: Tower A, Device Location: Main Gate"));
        // The header ends with the time kept from the last ping.
        assertTrue(header, header.contains("Device is active     " + main.lastPingTime));
    }

    @Test
    public void errorLogIsUploadedHalfAnHourAfterTheScreenOpens() throws Exception {
        BasActivity main = open();
        main.errlogwrt("announcement", "500", "internal server error", "0");
        // The second entry has an empty ID, and it must still be uploaded with an empty emp_id.
        main.errlogwrt("attendance marking", "500", "internal server error", ""); // a mark's failure with the ID field empty
        // Advances the main looper's clock by 30 minutes without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        Kiosk.waitFor("the error-log upload", 30, () -> server.posts("errorLogPath").size() == 2);
        StubServer.Post log = server.posts("errorLogPath").get(0);
        assertEquals("KIOSK-HO-01", log.get("device_id"));
        assertEquals("announcement", log.get("api_name"));
        assertEquals("internal server error", log.get("error_desc"));
        assertEquals("", server.posts("errorLogPath").get(1).get("emp_id"));
    }

    @Test
    public void pingCycleRepeatsWithTheCounterAndKeepsTheLastPingTime() throws Exception {
        server.setForcePing("Y,N,N");
        // The test expects pings to send the counter as 1, then 2.
        server.setNextPingCounter("0,0");
        // Fixes the server's clock at 12:30 today, so the first ping carries a known time.
        server.setClock(Clock.fixed(LocalDate.now().atTime(12, 30).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()));
        BasActivity main;
        try {
            main = open();
            Kiosk.waitFor("the first ping", 30, () -> !server.posts("pingNicPath").isEmpty());
            Kiosk.waitFor("the server's time of the first ping", 10, () -> main.lastPingTime.endsWith(":30:0"));
            // The seconds are not padded: "0", not "00".
            assertEquals("    Last Ping Time:12:30:0", main.lastPingTime); // the noon hour as the server sends it
        } finally {
            // Restored even on failure, so later replies carry the real time.
            server.setClock(Clock.systemDefaultZone());
        }

        Kiosk.idle(11);
        // Lets 20 seconds of main-looper time pass so the next ping is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Kiosk.waitFor("the next ping", 30, () -> server.posts("pingNicPath").size() > 1);
        List<StubServer.Post> pings = server.posts("pingNicPath");
        assertEquals("1", pings.get(0).get("db_counter_update"));
        assertEquals("2", pings.get(1).get("db_counter_update"));
        // By the second ping, the last status sent is A.
        assertEquals("A", pings.get(1).get("last_status"));
        assertTrue(main.lastPingTime, main.lastPingTime.startsWith("    Last Ping Time:"));
        assertFalse(main.lastPingTime.endsWith("N/A"));
    }

    @Test
    public void noInternetOverlayShowsAndHidesWithTheConnection() throws Exception {
        BasActivity main = open();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getAllNetworkInfo()[0];
        // Disconnects the first network the manager lists.
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        try {
            Kiosk.waitFor("the no-internet overlay", 10, () -> main.dialogThumbdown.isShowing());
        } finally {
            // Reconnected in finally, so the overlay can close and later tests keep the
            // connection.
            shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        }
        Kiosk.waitFor("the overlay to close", 10, () -> !main.dialogThumbdown.isShowing());
    }

    @Test
    public void announcementSetOnTheServerShowsForItsTime() throws Exception {
        server.setAnnouncement("Office closed on Friday", "Shukravar ko karyalay band", true, 1);
        server.setForcePing("Y,N,N");
        BasActivity main = open();

        Kiosk.waitFor("the announcement", 30, () -> main.announcementDialog.isShowing());
        Dialog d = main.announcementDialog;
        String first = ((TextView) d.findViewById(R.id.textViewFirstMessage)).getText().toString();
        // The second text comes first, then a newline, then the first.
        assertEquals("Shukravar ko karyalay band\nOffice closed on Friday", first);
        // With no close button and no cancel, only the dialog's own timing closes it.
        assertEquals(View.GONE, d.findViewById(R.id.buttonClose).getVisibility());
        assertFalse(shadowOf(d).isCancelable());
        assertEquals("KIOSK-HO-01", server.posts("announcementPath").get(0).get("device_id"));
        File log = new File(main.getFilesDir(), "registererrlog.txt");
        // Showing the announcement logs no error.
        assertFalse("an error was logged", log.exists());
    }

    @Test
    public void newerVersionOnTheServerStartsTheDownloadAndTheUpdate() throws Exception {
        server.setLatestVersion("4.0");
        server.setForcePing("Y,N,N");
        BasActivity main = open();

        Kiosk.waitFor("the update screen", 30, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ActivityUpdate.class, Kiosk.startedClass(shadowOf(main).getNextStartedActivity()));
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        // Both the download address and the file name are built from the server's version.
        assertEquals("https://service.example/apk/PELVIRIO_Client_4.0.apk",
                shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("PELVIRIO_Client_4.0.apk", shadowOf(shadowOf(dm).getRequest(0)).getDestination().getLastPathSegment());
        // The main screen closes once the update screen is started.
        assertTrue(main.isFinishing());
    }

    @Test
    public void checkForUpdateFromTheMenuSaysWhenTheAppIsUpToDate() throws Exception {
        BasActivity main = open();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.updater));

        Kiosk.waitFor("the up-to-date toast", 30, () -> "Your App is up to date".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("KIOSK-HO-01", server.posts("checkVersionPath").get(0).get("device_id"));
        // When the app is up to date, no screen is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void suspendedDeviceCannotMark() throws Exception {
        server.setDeviceStatus("KIOSK-HO-01", "S");
        BasActivity main = open();
        Kiosk.waitFor("the server status", 30, () -> "S".equals(AppState.activeStatus));

        EditText aid = main.findViewById(R.id.editTextID);
        aid.setText(Kiosk.ADMIN_ID);
        // Lets the ID field's change take effect before the checks below.
        Kiosk.idle(1);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(shown).getMessage().toString().contains("is not allowed to mark attendance"));
        // The refused ID is cleared from the field.
        assertEquals("", aid.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refusedDeviceIsToldAndTheScreenCloses() throws Exception {
        server.setDeviceStatus("KIOSK-HO-01", "X");
        BasActivity main = open();
        Kiosk.waitFor("the refusal", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Status : 'X'"));

        // OK on the refusal closes the main screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deviceTheServerNoLongerKnowsIsNotBlockedByItsNextStatus() throws Exception {
        // The first status reply is Z, and the deregistration that follows is refused.
        server.reset(); // the server no longer knows the kiosk: status Z, and the deregistration is refused
        BasActivity main = open();
        Kiosk.waitFor("the deregistration", 30, () -> !server.posts("reregisterPath").isEmpty());
        Kiosk.idle(2);
        main.callAsynchronousServerStatus(); // the next status check: Z again, the registration is gone already
        Kiosk.waitFor("the second status", 30, () -> server.posts("serverStatusNicPath").size() > 1);
        Kiosk.idle(2);
        // A second Z reply shows no dialog once the registration is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wipedDeviceRemovesItsFilesAndDeregisters() throws Exception {
        // Status Z deletes the registration files, deregisters the device and returns to the
        // launch screen.
        server.setDeviceStatus("KIOSK-HO-01", "Z");
        BasActivity main = open();

        Kiosk.waitFor("the launch screen", 30, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MainActivityLaunch.class, Kiosk.startedClass(shadowOf(main).getNextStartedActivity()));
        assertEquals("KIOSK-HO-01", server.posts("reregisterPath").get(0).get("device_id"));
        assertFalse(new File(main.getFilesDir(), "registrationHash.txt").exists());
        assertFalse(new File(main.getFilesDir(), "registrationInformation.txt").exists());
        assertEquals("Client is successfully deregistered", ShadowToast.getTextOfLatestToast());
    }
}
