package com.pelvirio.pelvirio_client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/** The main screen's menu: re-register, change location, roaming / IP mode, attendance count, geofence policy. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private static final String DEVICE = "KIOSK-HO-01";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Kiosk.setUp();
        Kiosk.register();
        // Gives the mode assertions a known starting value, "N".
        AppState.attendanceMode = "N";
    }

    @Test
    public void reRegisterDeregistersAndGoesBackToAuthorization() throws Exception {
        BasActivity main = open();
        click(main, R.id.reregister);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("This will delete your attendance configuration"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(MainActivityLaunch.class, Kiosk.startedClass(next(main)));
        assertEquals("Client is successfully deregistered", ShadowToast.getTextOfLatestToast());
        // Re-registering marks the device "Z" on the server and deletes the local hash. The follow
        // below then proves the next start-up is a fresh install.
        assertEquals("Z", server.device(DEVICE).status);
        assertFalse(Files.exists(file("registrationHash.txt")));
        Kiosk.follow(MainActivityLaunch.class, ActivityAuthorization.class);
    }

    @Test
    public void changeLocationListsTheEntryPointsAndSavesTheChoice() throws Exception {
        AppState.onlySelfAttendance = ""; // a restarted process: only the files tell the policy
        // With radius 0, like the policy cleared on 430, only the files can supply the geofence
        // values.
        AppState.radius = 0;
        ActivityLocation location = changeLocation(open());
        Spinner spinner = location.findViewById(R.id.spinnerEntryPoint);
        Kiosk.waitFor("the entry-point list", 30, () -> spinner.getAdapter() != null);
        SpinnerAdapter items = spinner.getAdapter();
        // Index 0 is the prompt, so the Side Gate is at index 2, which is the index selected
        // below.
        assertEquals("[--Select Entry Point--, Main Gate, Side Gate]", "[" + items.getItem(0) + ", " + items.getItem(1) + ", " + items.getItem(2) + "]");
        spinner.setSelection(2);
        location.findViewById(R.id.buttonSave).performClick();

        assertEquals(MainActivityLaunch.class, Kiosk.startedClass(next(location)));
        assertEquals("Entry point updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("EP-HO-2", server.posts("entryPointUpdateStatusPath").get(0).get("entry_id"));
        // entryPoint.txt holds the entry point ID and name joined by '$'.
        assertEquals("EP-HO-2$Side Gate", read("entryPoint.txt"));
        // The geotag begins with the Side Gate's coordinates, with '###' between fields.
        assertTrue(read("registrationgeotag.txt").startsWith("28.6142###77.2095###"));
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        assertTrue(((TextView) main.findViewById(R.id.textViewHeader)).getText().toString().contains("Device Location: Side Gate"));

        ShadowLocationServices.setFix(main, 28.6142, 77.2095); // the kiosk's own ID, at the Side Gate
        Kiosk.waitFor("the device reported active", 30, () -> main.isActive);
        Kiosk.mark(main, Kiosk.ADMIN_ID);
        // Exactly one mark today proves the mark succeeded from the new location.
        assertEquals(1, server.marks(Kiosk.ADMIN_ID, LocalDate.now()).size());
    }

    @Test
    public void locationChangeIsRefusedWithoutPermission() throws Exception {
        // "N" in this file refuses the change before any screen is started.
        write("locchangepermission.txt", "N");
        BasActivity main = open();
        click(main, R.id.changelocation);
        assertEquals("You don't have permission to change location of this device ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void movedOrganisationLocationIsWrittenToTheRegistration() throws Exception {
        // An outdated loc_id is planted. Opening ActivityLocation alone must write the server's
        // LOC-HO-1 back, while entryPoint.txt stays unchanged.
        write("registrationInformation.txt", read("registrationInformation.txt").replace("LOC-HO-1", "LOC-OLD"));
        ActivityLocation location = changeLocation(open());
        Kiosk.waitFor("the new location in the registration", 30, () -> read("registrationInformation.txt").contains("<loc_id>LOC-HO-1</loc_id>"));
        assertEquals("EP-HO-1$Main Gate", read("entryPoint.txt"));
        assertFalse(location.isFinishing());
    }

    @Test
    public void errorReplyToTheLocationSaveTakesTheWaitDialogDown() throws Exception {
        ActivityLocation location = changeLocation(open());
        Spinner spinner = location.findViewById(R.id.spinnerEntryPoint);
        Kiosk.waitFor("the entry-point list", 30, () -> spinner.getAdapter() != null);
        spinner.setSelection(2);
        server.reset(); // the server no longer knows the device: the save gets an error reply
        location.findViewById(R.id.buttonSave).performClick();
        // The wait dialog must close on the error reply. Exactly one post means the save is not
        // retried, and no screen is started.
        Kiosk.waitFor("the wait dialog to close", 30, () -> !location.waitDialog.isShowing());
        assertEquals("Entry point could not be updated. ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, server.posts("entryPointUpdateStatusPath").size());
        assertNull(shadowOf(location).getNextStartedActivity());
    }

    @Test
    public void deregisteredLocationOffersToDeleteTheDeviceLocation() throws Exception {
        BasActivity main = open();
        // The status is set after the main screen is open, so only ActivityLocation's check sees
        // "Z".
        server.setDeviceStatus(DEVICE, "Z");
        ActivityLocation location = changeLocation(main);
        Kiosk.waitFor("the delete question", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(ask).getMessage().toString();
        assertTrue(message, message.contains("has been deregistered by the administrator") && message.contains("delete this device location point"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(MainActivityLaunch.class, Kiosk.startedClass(next(location)));
        assertFalse(Files.exists(file("registrationHash.txt")));
        // The deregistration post may arrive after the restart, so the test waits for it.
        Kiosk.waitFor("the location deregistration", 30, () -> !server.posts("deregisterEntryPointPath").isEmpty());
    }

    @Test
    public void roamingAndIpFencingSetTheModeOfTheNextMark() throws Exception {
        // With "B" both items change the mode. The next test shows that "Y" refuses IP fencing.
        write("roamingallowed.txt", "B");
        BasActivity main = open();
        click(main, R.id.roaming);
        assertEquals("You have selected Roaming", ShadowToast.getTextOfLatestToast());
        assertEquals("Y", AppState.attendanceMode);
        click(main, R.id.ipfencing);
        assertEquals("You have selected IP fencing", ShadowToast.getTextOfLatestToast());
        assertEquals("IP", AppState.attendanceMode);
    }

    @Test
    public void modeTheSavedPolicyRefusesIsGreyAndShowsAnError() throws Exception {
        write("roamingallowed.txt", "Y");
        BasActivity main = open();
        Menu menu = shadowOf(main).getOptionsMenu();
        assertFalse(grey(menu, R.id.roaming));
        // Grey means the title carries a ForegroundColorSpan, as grey() tests.
        assertTrue(grey(menu, R.id.ipfencing));
        click(main, R.id.ipfencing);
        assertEquals("Your Organization has not allowed attendance mark from nicnet wifi .Please update Geofencing policy",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused mode leaves attendanceMode at "N".
        assertEquals("N", AppState.attendanceMode);
    }

    @Test
    public void attendanceCountShowsTheSuccessfulAndFailedCounts() throws Exception {
        BasActivity main = open();
        // The counts are set directly. The dialog shows their sum as the total: 3 + 1 = 4.
        Global.successfulAttendanceCount = 3;
        Global.failedAttendanceCount = 1;
        click(main, R.id.action_attendance_count);
        Dialog count = ShadowDialog.getLatestDialog();
        assertTrue(count instanceof AttendanceCountDialog && count.isShowing());
        assertEquals("Total: 4\nSuccessful: 3\nFailed: 1", ((TextView) count.findViewById(R.id.textViewCount)).getText().toString());
    }

    @Test
    public void geofencePolicyUpdateSavesWhatTheServerReturns() throws Exception {
        String[] registered = read("registrationgeotag.txt").split("###");
        BasActivity main = open();
        Thread.sleep(1000); // times are to the second: the policy changes after the registration
        // These five values must come back in geotag fields 2, 3, 6, 7 and 8. The last two also
        // land in locchangepermission.txt and roamingallowed.txt.
        server.setGeofencePolicy(DEVICE, "Y", "150", "N", "N", "I");
        click(main, R.id.geofancing);
        Kiosk.waitFor("the policy update", 30, () -> "Geofencing Policy updated successfully ".equals(ShadowToast.getTextOfLatestToast()));

        String[] geotag = read("registrationgeotag.txt").split("###");
        // The coordinates (fields 0 and 1) stay as registered, within 1e-9.
        assertEquals(Double.parseDouble(registered[0]), Double.parseDouble(geotag[0]), 1e-9);
        assertEquals(Double.parseDouble(registered[1]), Double.parseDouble(geotag[1]), 1e-9);
        assertEquals("Y|150|N|N|I", String.join("|", geotag[2], geotag[3], geotag[6], geotag[7], geotag[8]));
        assertEquals("N", read("locchangepermission.txt"));
        assertEquals("I", read("roamingallowed.txt"));
        assertFalse(main.customDialog.isShowing());
        // The "N" saved by the update takes effect at once, with no restart.
        click(main, R.id.changelocation);
        assertEquals("You don't have permission to change location of this device ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Launches the registered kiosk up to the main screen. */
    private static BasActivity open() throws Exception {
        BasActivity main = Kiosk.follow(MainActivityLaunch.class, BasActivity.class);
        // One second of looper time lets the start-up work settle before the menu is used.
        Kiosk.idle(1);
        return main;
    }

    /** Chooses an item of the main screen's options menu as the user does. */
    private static void click(BasActivity main, int item) throws Exception {
        // performIdentifierAction returns false when no handler takes the item, which fails the
        // test here.
        assertTrue(shadowOf(main).getOptionsMenu().performIdentifierAction(item, 0));
        // idle(0) runs one looper step and checks for crashes.
        Kiosk.idle(0);
    }

    private static ActivityLocation changeLocation(BasActivity main) throws Exception {
        click(main, R.id.changelocation);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityLocation.class, Kiosk.startedClass(intent));
        return Robolectric.buildActivity(ActivityLocation.class, intent).setup().get();
    }

    private static Intent next(android.app.Activity a) throws Exception {
        Intent[] started = new Intent[1];
        Kiosk.waitFor("an activity started by " + a.getClass().getSimpleName(), 30,
                () -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    private static boolean grey(Menu menu, int item) {
        CharSequence title = menu.findItem(item).getTitle();
        return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length > 0;
    }

    private static Path file(String name) {
        return RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve(name);
    }

    private static String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static void write(String name, String text) throws Exception {
        Files.write(file(name), text.getBytes(StandardCharsets.UTF_8));
    }
}
