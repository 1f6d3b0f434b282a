package com.pelvirio.pelvirio_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Spinner;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;

/** Device registration: ActivityAuthorization (domain, attendance ID) -> BasRegistration (entry point, face capture). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // a spinner tells its listener once, from layout, as on a device (not also from setSelection)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Server state goes in a new directory under target, so no test sees another's state.
        server = StubServer.start(Files.createTempDirectory(Paths.get("target"), "stub-state"));
        ShadowLocationServices.reset();
        StandIns.install(RuntimeEnvironment.getApplication(), 28.6139, 77.2090);
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so other test classes get Robolectric's default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void freshInstallRegistersThroughBothScreens() throws Exception {
        ActivityAuthorization auth = Kiosk.openAuthorization();
        Kiosk.pick(auth, R.id.spinnerURLfirst, "Pelvirio Regions");
        Kiosk.pick(auth, R.id.spinnerURL, "North Region");
        // Eight characters: the length the screen requires.
        Kiosk.submitId(auth, "34567890");
        BasRegistration reg = Kiosk.next(auth, BasRegistration.class);

        Kiosk.pick(reg, R.id.spinnerEntryPoint, "Reception");
        reg.findViewById(R.id.buttonScanAdmin).performClick();
        // A non-null answer means the screen asked for a face capture.
        assertNotNull("face capture requested", RdCaptureStandIn.answer(reg));
        Intent launch = Kiosk.waitForStart(reg);

        assertEquals(MainActivityLaunch.class.getName(), launch.getComponent().getClassName());
        StubServer.Post post = server.posts("registrationService").get(0);
        assertEquals("/nr" + AppState.urlSuffix + AppState.registrationService, post.path);
        assertEquals("ORG-NR", post.get("org_id"));
        assertEquals("EP-NR-1", post.get("entry_point_id"));
        assertEquals(AppState.localIp, post.get("device_ip"));
        assertEquals(server.device("KIOSK-NR-01").hash, file("registrationHash.txt"));
        assertEquals("EP-NR-1$Reception", file("entryPoint.txt"));
        assertEquals(Global.morphoSerial, file("registeredDeviceName.txt"));
        assertTrue(file("registrationInformation.txt").contains("<org_name>North Region Office</org_name>"));
        // The fields are separated by ###: latitude and longitude to six decimals, then Y, 200 and
        // the device ID, with more fields after.
        assertTrue(file("registrationgeotag.txt").startsWith("30.733300###76.779400###Y###200###KIOSK-NR-01###"));
        assertEquals("https://service.example/nr/web###https://service.example/nr###8###PB", file("registrationDomain.txt"));
        // The first-level name is followed by the chosen lower level written twice.
        assertEquals("Pelvirio Regions###North Region###North Region", file("clientname.txt"));
    }

    @Test
    public void levelListIsFetchedAgainAfterAFailureAndLevelTwoOpensRegistration() throws Exception {
        ActivityAuthorization auth = Kiosk.openAuthorization();
        // A fresh state directory for the server restarted below.
        Path state = Files.createTempDirectory(Paths.get("target"), "stub-state");
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The number of AsyncTasks completed so far. Once it rises, the level-1 fetch has
        // finished.
        long done = tasks.getCompletedTaskCount();
        server.stop();
        Kiosk.pick(auth, R.id.spinnerURLfirst, "Pelvirio Regions");
        // Polls for at most 500 × 20 ms = 10 seconds.
        for (int n = 0; tasks.getCompletedTaskCount() == done && n < 500; n++) Thread.sleep(20); // the level-1 fetch failed
        server = StubServer.start(state);
        // Picking at level 2 works only if the level list is fetched again from the restarted
        // server.
        Kiosk.pick(auth, R.id.spinnerURL, "South Region");
        Kiosk.pick(auth, R.id.spinnerURL1, "South Field Unit");
        Kiosk.submitId(auth, "456789");
        BasRegistration reg = Kiosk.next(auth, BasRegistration.class);

        assertEquals("Camp Gate", ((Spinner) reg.findViewById(R.id.spinnerEntryPoint)).getAdapter().getItem(1));
        assertEquals("Pelvirio Regions###South Field Unit###South Field Unit", file("clientname.txt"));
    }

    @Test
    public void authorizationChecksTheInputAndShowsTheServersRefusal() throws Exception {
        ActivityAuthorization auth = Kiosk.openAuthorization();
        // Submitting before any domain is chosen.
        Kiosk.submitId(auth, "12345678");
        assertDialog("Error", "Please Select a Domain!");
        Kiosk.pick(auth, R.id.spinnerURLfirst, "Pelvirio Head Office");
        // Seven characters, one short.
        Kiosk.submitId(auth, "1234567");
        assertDialog("Invalid Attendance ID", "Attendance ID should be 8 characters long.");
        // Both refusals come from the screen itself, so nothing reaches the server.
        assertTrue(server.posts("otpPath").isEmpty());

        Kiosk.submitId(auth, "99999999");
        // Waits for both the post and the dialog, because the dialog shows only after the reply.
        Kiosk.waitFor("the refusal", 30, () -> !server.posts("otpPath").isEmpty() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertDialog("Client Registration Failed", "Attendance ID 99999999 is not registered with Pelvirio Head Office");
        assertNull(Kiosk.startedScreen(auth));
    }

    @Test
    public void registrationNeedsAnEntryPointAndShowsTheServersRefusal() throws Exception {
        ActivityAuthorization auth = Kiosk.openAuthorization();
        Kiosk.pick(auth, R.id.spinnerURLfirst, "Pelvirio Head Office");
        Kiosk.submitId(auth, "87654321");
        BasRegistration reg = Kiosk.next(auth, BasRegistration.class);
        // Scanning without an entry point is refused before any capture.
        reg.findViewById(R.id.buttonScanAdmin).performClick();
        assertDialog("Error", "Please Select an entry point!");

        Kiosk.pick(reg, R.id.spinnerEntryPoint, "Main Gate");
        reg.findViewById(R.id.buttonScanAdmin).performClick();
        RdCaptureStandIn.answer(reg);
        Kiosk.waitFor("the refusal", 30, () -> !server.posts("registrationService").isEmpty() && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertDialog("Client Registration Failed", "Attendance ID 87654321 is not permitted to register a device");
        // After the refusal, no registration hash is saved.
        assertFalse(new File(reg.getFilesDir(), "registrationHash.txt").exists());
        assertNull(Kiosk.startedScreen(reg));
    }

    // ------------------------------------------------------------------------------------------

    private static void assertDialog(String title, String message) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog can return null, or a dialog that has already closed.
        assertTrue("dialog showing", d != null && d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        assertEquals(message, shadowOf(d).getMessage().toString());
        // Dismissed so that the next assertDialog cannot pass on this stale dialog.
        d.dismiss();
    }

    private static String file(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
