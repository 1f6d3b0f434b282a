package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import stubserver.StubServer;

/**
 * What the tests share: the server stand-in (started once per JVM, emptied per test), the
 * stand-ins around the app, a kiosk registered through the screens,
 * launching activities and following the ones they start, and waiting with the main looper running.
 */
final class Kiosk {
    /** The seed's Head Office domain, and the employee who registers the kiosk at its Main Gate. */
    static final String WEB_URL = "https://service.example/ho/web", API_URL = "https://service.example/ho";
    /**
     * The seed's Head Office domain name, the admin's attendance ID, and the Main Gate's entry
     * point ID and name, as the spinners and keypad receive them.
     */
    static final String DOMAIN = "Pelvirio Head Office", ADMIN_ID = "12345678", ENTRY_ID = "EP-HO-1", ENTRY_NAME = "Main Gate";
    /**
     * The Main Gate fix that setUp installs. Registration records it, and marks are made from it.
     */
    static final double LAT = 28.6139, LNG = 77.2090;
    /** The server stand-in's state directory. */
    static final Path STATE = Paths.get("target/stub-state-tests");

    private Kiosk() {}

    /** Exceptions that ended a thread of the app: on a device each one ends the process. */
    private static final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());

    /**
     * The server stand-in, emptied; the app's stand-ins installed (one USB device, the fix at the
     * Main Gate); crashes of other threads recorded (waitFor and idle fail on them).
     */
    static StubServer setUp() throws Exception {
        // Crashes kept from an earlier test would otherwise fail this test's first wait.
        crashes.clear();
        // The handler is JVM-wide, so it is installed again on every setUp. It records a thread's
        // exception so that run can fail the test with it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        StubServer server = StubServer.get();
        // The server is started only when get() returns null. Later tests reuse it with the same
        // STATE directory.
        if (server == null) server = StubServer.start(STATE);
        // Reset on every test: nothing registered or posted carries over between tests.
        server.reset();
        ShadowLocationServices.reset();
        StandIns.install(RuntimeEnvironment.getApplication(), LAT, LNG);
        return server;
    }

    /**
     * Registers the kiosk through the screens as the admin does on a fresh install (ActivityAuthorization: the Head
     * Office and the admin's attendance ID; BasRegistration: the Main Gate and the face capture): the app writes its
     * files and restarts MainActivityLaunch.
     */
    static void register() throws Exception {
        // The property is set only for the registration, and the finally block clears it even when
        // a step fails. Later tests therefore run without it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ActivityAuthorization auth = openAuthorization();
            pick(auth, R.id.spinnerURLfirst, DOMAIN);
            submitId(auth, ADMIN_ID);
            BasRegistration reg = next(auth, BasRegistration.class);
            pick(reg, R.id.spinnerEntryPoint, ENTRY_NAME);
            reg.findViewById(R.id.buttonScanAdmin).performClick();
            RdCaptureStandIn.answer(reg);
            // Registration must end by starting MainActivityLaunch. Any other screen fails the
            // test.
            if (startedClass(waitForStart(reg)) != MainActivityLaunch.class) throw new AssertionError("registration did not restart the app");
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
    }

    /** A fresh install's MainActivityLaunch, followed to ActivityAuthorization with the level-0 domains loaded. */
    static ActivityAuthorization openAuthorization() throws Exception {
        Activity launch = launch(MainActivityLaunch.class);
        Intent i = shadowOf(launch).getNextStartedActivity();
        // A null intent or any other screen means an earlier registration's files are still
        // present.
        if (i == null || startedClass(i) != ActivityAuthorization.class) throw new AssertionError("not a fresh install: " + i);
        ActivityAuthorization auth = Robolectric.buildActivity(ActivityAuthorization.class, i).setup().get();
        Spinner first = auth.findViewById(R.id.spinnerURLfirst);
        // The domains count as loaded only once the adapter holds more than one item.
        waitFor("the domains", 30, () -> first.getAdapter() != null && first.getAdapter().getCount() > 1);
        return auth;
    }

    /** Selects the item once the spinner lists it (lists load from the server). */
    static void pick(Activity a, int spinnerId, String item) throws Exception {
        Spinner s = a.findViewById(spinnerId);
        // The list is scanned again on every looper step. setSelection runs only once the item has
        // appeared, and it runs only once.
        waitFor(item + " in the list", 30, () -> {
            for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++)
                if (item.equals(s.getAdapter().getItem(i))) {
                    s.setSelection(i);
                    return true;
                }
            return false;
        });
        // Lets the selection callback run before the caller's next step.
        frame();
    }

    static void submitId(ActivityAuthorization auth, String id) {
        ((EditText) auth.findViewById(R.id.attid)).setText(id);
        auth.findViewById(R.id.gotp).performClick();
        frame();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        Intent i = waitForStart(from);
        if (startedClass(i) != cls) throw new AssertionError("started " + i + ", not " + cls.getSimpleName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static Intent waitForStart(Activity from) throws Exception {
        // A one-element array, so that the lambda can hand the intent out.
        Intent[] started = new Intent[1];
        waitFor("a screen started by " + from.getClass().getSimpleName(), 30, () -> (started[0] = startedScreen(from)) != null);
        return started[0];
    }

    /** The next of the app's screens the activity started (outside activities such as the RD capture are passed over), or null. */
    static Intent startedScreen(Activity from) {
        Intent i;
        // Intents without a component are used up and skipped. The queue is drained until an
        // explicit intent for one of the app's screens turns up.
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null) return i;
        return null;
    }

    /** Runs the main looper a frame's worth ahead, so that layout (and a spinner's selection callback) takes place. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Launches an activity as the system does (created, started, resumed). */
    static Activity launch(Class<? extends Activity> cls) {
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /** Launches start and follows the app's activities it (and they) start until one of class target is up. */
    static <T extends Activity> T follow(Class<? extends Activity> start, Class<T> target) throws InterruptedException {
        Activity front = launch(start);
        while (!target.isInstance(front)) {
            Activity from = front;
            Intent[] next = new Intent[1];
            // Each hop takes the next started intent as it is, with no skipping, and waits up to
            // 30 s for it.
            waitFor("an activity started by " + from.getClass().getSimpleName(), 30,
                    () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
            front = Robolectric.buildActivity(startedClass(next[0]), next[0]).setup().get();
        }
        return target.cast(front);
    }

    /** The app's activity class an intent starts. */
    static Class<? extends Activity> startedClass(Intent intent) {
        try {
            // asSubclass throws ClassCastException for a class that is not an Activity. A missing
            // class fails the test as an AssertionError.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper in step with real time until the condition holds; fails after the given seconds. */
    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        if (!run(seconds, condition)) throw new AssertionError("waited " + seconds + " s for " + what);
    }

    /** Runs the main looper in step with real time for the given seconds. */
    static void idle(int seconds) throws InterruptedException {
        // The condition is never true, so the looper runs for the full time.
        run(seconds, () -> false);
    }

    private static boolean run(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The deadline uses wall-clock time. Because of 1000L the product is a long, so 30 s gives
        // 30000 ms without int arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            // Advances the looper's clock by the real time since the last step, so delayed
            // messages fall due as they would on a device. With the 50 ms sleep, each step moves
            // it roughly 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // Crashes are checked before the condition, so a crashed thread fails the test even
            // when the condition already holds.
            if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
            if (condition.getAsBoolean()) return true;
            // The loop always makes at least one step, so idle(0) still runs the looper once and
            // checks for crashes.
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    private static final int[] DIGITS = {R.id.b0, R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6, R.id.b7, R.id.b8, R.id.b9};

    /** Marks attendance on the main screen: the capture, and the result dialog the server's answer brings. */
    static Dialog mark(BasActivity main, String id) throws Exception {
        capture(main, id);
        // Only a showing DialogAttendance_Morpho counts. An older dialog of another kind still on
        // top does not end the wait.
        waitFor("the result dialog", 30, () -> ShadowDialog.getLatestDialog() instanceof DialogAttendance_Morpho
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Consent, the ID on the keypad and the face capture: the mark goes to the server. */
    static void capture(BasActivity main, String id) {
        tap(main, R.id.reset);
        tap(main, R.id.checkBox1);
        type(main, id);
        // A null answer means no capture had been started by the time the keypad input ended.
        if (RdCaptureStandIn.answer(main) == null) throw new AssertionError("no capture started");
    }

    static void type(BasActivity main, String id) {
        // DIGITS is indexed by digit value, so '7' gives index 7. A non-digit character falls
        // outside the array and throws.
        for (char c : id.toCharArray()) tap(main, DIGITS[c - '0']);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling after every tap lets each click's posted work run before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm the app has set for the given receiver, or null. */
    static org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        return null;
    }

    /** Fires the alarm the app has set for the given receiver, as AlarmManager does when it is due. */
    static void fireAlarm(Class<?> receiver) {
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(receiver);
        if (alarm == null) throw new AssertionError("no alarm set for " + receiver.getSimpleName());
        alarms().fireAlarm(alarm);
    }

    private static org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The su stand-in's log, once the first su on PATH is known to be the stand-in (never the machine's own). */
    static Path suLog() throws Exception {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(java.io.File.pathSeparator)) {
            java.io.File su = new java.io.File(dir, "su");
            if (su.canExecute()) {
                // The canonical path resolves links, so a link to the machine's own su fails the
                // test here. Only the first executable su on PATH is checked.
                if (!su.getCanonicalPath().endsWith("/stubs/bin/su")) throw new AssertionError("the first su on PATH is " + su + ", not stubs/bin/su");
                // The log path comes from PELVIRIO_SU_LOG and defaults to target/su.log.
                return Paths.get(System.getenv().getOrDefault("PELVIRIO_SU_LOG", "target/su.log"));
            }
        }
        throw new AssertionError("no su on PATH: put stubs/bin first (pom.xml does for surefire)");
    }
}
