package com.pelvirio.pelvirio_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.StubServer;

/** Attendance marking on the main screen: keypad, consent, face capture, the server's answer in the result dialog. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {
    /**
     * An ID other than Kiosk.ADMIN_ID, the kiosk's own.
     */
    private static final String OTHER_ID = "23456789";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.setUp();
        Kiosk.register();
        // a restarted process: only the files tell the server, the ID length and the kiosk's own ID
        AppState.baseUrl = null;
        AppState.idLength = 0;
        AppState.attendanceId = "";
        AppState.attendanceMode = "N";
        // Counters start at zero so the counts asserted below are this test's alone.
        Global.successfulAttendanceCount = Global.failedAttendanceCount = 0;
    }

    @Test
    public void twoMarksOfOneIdShowOpeningThenClosingWithTheServersTimes() throws Exception {
        BasActivity main = open();

        Dialog opening = Kiosk.mark(main, OTHER_ID);
        // The expected times come from the server's records, not the test's clock.
        List<String> times = server.marks(OTHER_ID, LocalDate.now());
        assertEquals("Attendance Type : प्रारंभिक/Opening", text(opening, R.id.textView1));
        assertEquals("आने का समय/Opening Time : " + day() + " " + times.get(0), text(opening, R.id.textViewssid));
        StubServer.Post post = server.posts("authRequestOption").get(0);
        assertEquals("/ho/apird/attauth/clientapp", post.path);
        assertEquals(String.valueOf(Kiosk.LAT), post.get("gps_lat"));
        assertEquals(Kiosk.DOMAIN, post.get("client_name"));
        assertEquals(Kiosk.ENTRY_ID, post.get("entry_id"));
        assertEquals("G", post.get("fencing_mode"));
        // Closes the result dialog before the next mark.
        opening.findViewById(R.id.buttonAdmin).performClick();

        Dialog closing = Kiosk.mark(main, OTHER_ID);
        times = server.marks(OTHER_ID, LocalDate.now());
        // Both marks are kept; the second of the day is the closing.
        assertEquals(2, times.size());
        assertEquals("Attendance Type : समापन/Closing", text(closing, R.id.textView1));
        assertEquals("आने का समय/Opening Time : " + day() + " " + times.get(0), text(closing, R.id.textViewssid));
        assertEquals("जाने का समय/Closing Time : " + day() + " " + times.get(1), text(closing, R.id.textView3));
        assertEquals(2, Global.successfulAttendanceCount);
        String header = ((TextView) main.findViewById(R.id.textViewHeader)).getText().toString();
        // (?s) lets .* span the header's line breaks.
        assertTrue(header, header.startsWith(AppState.deviceDescription) && header.matches("(?s).*Last Attendance Time:\\d{1,2}:\\d\\d:\\d\\d.*"));
        String session = new String(Files.readAllBytes(file("sessiondatafinal.txt")), StandardCharsets.UTF_8);
        assertTrue(session, session.contains("##" + OTHER_ID + "##") && session.contains("Closing"));
    }

    @Test
    public void unknownIdShowsTheServersError() throws Exception {
        BasActivity main = open();

        Dialog result = Kiosk.mark(main, "99999999");

        assertEquals("Error : Attendance ID 99999999 not found", text(result, R.id.textView1));
        assertEquals(1, Global.failedAttendanceCount);
        // A refused mark stores nothing on the server.
        assertTrue(server.marks("99999999", LocalDate.now()).isEmpty());
    }

    @Test
    public void consentIsAskedForAndTheFourthEntryOfAnIdIsHeldBack() throws Exception {
        BasActivity main = open();
        Kiosk.type(main, OTHER_ID);
        Kiosk.idle(3);
        assertEquals("Please give your consent for marking attendance", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(captureStarted(main));
        // Three entries without consent in all; the fourth, with consent, is held back.
        for (int i = 0; i < 2; i++) {
            click(main, R.id.reset);
            Kiosk.type(main, OTHER_ID);
        }
        click(main, R.id.reset);
        // Reset also clears the consent box; otherwise this click would untick it.
        click(main, R.id.checkBox1);
        Kiosk.type(main, OTHER_ID);

        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please wait ", shadowOf(wait).getTitle().toString());
        assertEquals("Try again in 10 seconds.", shadowOf(wait).getMessage().toString());
        assertFalse(captureStarted(main));

        // No time passes before this fifth entry, yet the capture starts.
        click(main, R.id.reset);
        click(main, R.id.checkBox1);
        Kiosk.type(main, OTHER_ID);
        assertTrue(captureStarted(main));
    }

    @Test
    public void outsideTheEntryPointsRadiusIsRefusedUnlessRoaming() throws Exception {
        BasActivity main = open();
        ShadowLocationServices.setFix(main, Kiosk.LAT - 0.01, Kiosk.LNG); // about 1.1 km south of the gates, the Main Gate nearest

        click(main, R.id.checkBox1);
        Kiosk.type(main, OTHER_ID);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // 0.01° of latitude is about 1.1 km, so the distance must read 1000.00 to 1999.99 m.
        assertTrue(message, message.startsWith("Attendance marking not allowed outside of the location.")
                && message.matches("(?s).*Distance from entry point:1\\d{3}\\.\\d\\d m"));
        assertFalse(captureStarted(main));

        AppState.attendanceMode = "Y"; // what the menu's "Attendance from other location" sets
        Kiosk.mark(main, OTHER_ID).findViewById(R.id.buttonAdmin).performClick();
        // The first post of this test, since the refused mark sent none.
        assertEquals("ROAM", server.posts("authRequestOption").get(0).get("entry_id"));

        AppState.attendanceMode = "IP"; // what the menu's NICNET WIFI sets: the mark names the nearest entry point
        Kiosk.mark(main, OTHER_ID);
        // Index 1: the second post, after the roaming one.
        assertEquals(Kiosk.ENTRY_ID, server.posts("authRequestOption").get(1).get("entry_id"));
    }

    @Test
    public void idInputFollowsTheDomainsIdLength() throws Exception {
        // The third ### field, 6, is the domain's ID length.
        Files.write(file("registrationDomain.txt"), (Kiosk.WEB_URL + "###" + Kiosk.API_URL + "###6###DL").getBytes(StandardCharsets.UTF_8));
        BasActivity main = open();
        click(main, R.id.checkBox1);

        Kiosk.type(main, "12345");
        assertFalse(captureStarted(main));
        // Input stops at six digits and the capture starts on the sixth; the extra 7 and 8 are
        // dropped.
        Kiosk.type(main, "678");

        assertEquals("123456", ((TextView) main.findViewById(R.id.editTextID)).getText().toString());
        assertTrue(captureStarted(main));
    }

    @Test
    public void selfAttendanceOnlyKioskCapturesOnlyItsRegisteredId() throws Exception {
        Path geotag = file("registrationgeotag.txt");
        String[] parts = new String(Files.readAllBytes(geotag), StandardCharsets.UTF_8).split("###");
        // Seventh field set to Y: only the registered ID may mark.
        parts[6] = "Y";
        Files.write(geotag, String.join("###", parts).getBytes(StandardCharsets.UTF_8));
        BasActivity main = open();

        click(main, R.id.checkBox1);
        Kiosk.type(main, OTHER_ID);
        assertEquals("Only self Attendance marking allowed on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(captureStarted(main));

        click(main, R.id.reset);
        click(main, R.id.checkBox1);
        Kiosk.type(main, Kiosk.ADMIN_ID);
        assertTrue(captureStarted(main));
    }

    /** The main screen of the registered kiosk, once the server has reported the device active. */
    private static BasActivity open() throws Exception {
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        Kiosk.waitFor("the device reported active", 30, () -> main.isActive);
        return main;
    }

    /** Whether the screen has asked the RD service for a capture (left unanswered: nothing goes to the server). */
    private static boolean captureStarted(BasActivity main) {
        ShadowActivity.IntentForResult r;
        // Drains the queue of started activities, so each call sees only those started since the
        // last.
        while ((r = shadowOf(main).getNextStartedActivityForResult()) != null)
            if (RdCaptureStandIn.CAPTURE.equals(r.intent.getAction())) return true;
        return false;
    }

    private static void click(BasActivity main, int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String day() {
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    private static Path file(String name) {
        // The app's files directory, where it keeps its registration and session files.
        return RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name);
    }
}
