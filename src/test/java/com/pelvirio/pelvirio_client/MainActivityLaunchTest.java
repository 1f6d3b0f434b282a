package com.pelvirio.pelvirio_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Map;
import javax.net.ssl.SSLException;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.params.BasicHttpParams;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import stubserver.StubServer;

/** Start-up: MainActivityLaunch routes to registration, the main screen or a device dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.setUp();
        AppState.baseUrl = AppState.domainName = null; // a restarted process: only the files tell where the server is
    }

    @Test
    public void registeredKioskOpensTheMainScreenAndReportsToTheServer() throws Exception {
        Kiosk.register();
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);

        String header = ((TextView) main.findViewById(R.id.textViewHeader)).getText().toString();
        assertTrue(header, header.startsWith(Kiosk.WEB_URL + "      App Version: ") && header.contains("Organization: Pelvirio Head Office, Building: Tower A, Device Location: Main Gate, Device ID: KIOSK-HO-01"));
        // The status post is made asynchronously after the main screen is up, so the test waits
        // for it.
        Kiosk.waitFor("the server status call", 30, () -> !server.posts("serverStatusNicPath").isEmpty());
        StubServer.Post status = server.posts("serverStatusNicPath").get(0);
        assertEquals("/ho/apird/general/clientstatus", status.path);
        // The hash sent must match the one the stub server holds for the registered kiosk.
        assertEquals(server.device("KIOSK-HO-01").hash, status.get("hash"));
        assertEquals("LOC-HO-1", status.get("loc_id"));
        assertEquals("EP-HO-1", status.get("entry_id"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void unreachableServerAtStartIsAskedAgainWhileTheMainScreenStaysUp() throws Exception {
        Kiosk.register();
        // The server is stopped after registration, so the first status call at start-up fails.
        // Idling 3 s lets that call fail before the server returns.
        server.stop();
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        Kiosk.idle(3);
        // Restarted on the same state directory. The field is reassigned because posts are read
        // from the new instance.
        server = StubServer.start(Kiosk.STATE);

        Kiosk.waitFor("the server status retry", 30, () -> !server.posts("serverStatusNicPath").isEmpty());
        assertFalse(main.isFinishing());
    }

    @Test
    public void freshInstallWithOneDeviceOrNoneGoesToAuthorization() {
        assertEquals(ActivityAuthorization.class, started(Kiosk.launch(MainActivityLaunch.class)));
        // setUp installs one device, and detaching it shows that zero devices also route to
        // authorization.
        UsbDeviceStandIn.detachAll(RuntimeEnvironment.getApplication());
        assertEquals(ActivityAuthorization.class, started(Kiosk.launch(MainActivityLaunch.class)));
    }

    @Test
    public void wifiOnlyTabletOffItsWifiStillStarts() throws Exception {
        // no mobile network at all (the shadow has no call that takes one away); the wifi is not connected
        Field networks = ShadowConnectivityManager.class.getDeclaredField("networkTypeToNetworkInfo");
        networks.setAccessible(true);
        ((Map<?, ?>) networks.get(null)).remove(ConnectivityManager.TYPE_MOBILE);
        assertEquals(ActivityAuthorization.class, started(Kiosk.launch(MainActivityLaunch.class)));
        // With no connected network, start-up records "ERROR" and still routes on.
        assertEquals("ERROR", AppState.connectionType);
    }

    @Test
    public void tunnelledConnectionTakesOnlyTheCertificateOfTheHostAskedFor() throws Exception {
        SchemeLayeredSocketFactory tls = (SchemeLayeredSocketFactory) CommonMethods.createHttpClient().getConnectionManager()
                .getSchemeRegistry().getScheme("https").getSchemeSocketFactory();
        // The first handshake, for the host the certificate names, must succeed. The second, over
        // a new socket to the same address but asking for "localhost", must throw SSLException.
        tls.createLayeredSocket(new Socket("127.0.0.1", 443), "service.example", 443, new BasicHttpParams()).close();
        try (Socket tunnel = new Socket("127.0.0.1", 443)) {
            tls.createLayeredSocket(tunnel, "localhost", 443, new BasicHttpParams());
            fail("the certificate of service.example was taken for localhost");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void freshInstallWithTwoDevicesAsksForOneAndChecksAgain() {
        // A second device on top of the one setUp installs.
        UsbDeviceStandIn.attach(RuntimeEnvironment.getApplication());
        Activity launch = Kiosk.launch(MainActivityLaunch.class);
        assertDialogRestartsLaunch(launch, "Multiple Biometric Device  Found",
                "Please connect only one supported biometric device and press OK");
    }

    @Test
    public void registeredKioskWithoutDeviceAsksForTheRegisteredOne() throws Exception {
        Kiosk.register();
        UsbDeviceStandIn.detachAll(RuntimeEnvironment.getApplication());
        Activity launch = Kiosk.launch(MainActivityLaunch.class);
        assertDialogRestartsLaunch(launch, "Biometric Device Not Found", "Please connect MORPHO biometric device and press OK");
    }

    private static void assertDialogRestartsLaunch(Activity launch, String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // While the dialog is up nothing is started. Only OK starts MainActivityLaunch again.
        assertNull(shadowOf(launch).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's posted work so that the restart has been queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivityLaunch.class, started(launch));
    }

    private static Class<?> started(Activity a) {
        return Kiosk.startedClass(shadowOf(a).getNextStartedActivity());
    }
}
