package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.xml.xpath.XPathFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import stubserver.StubServer;

/**
 * What the job tests share: the server stand-in (started once per JVM, emptied per test), the
 * stand-ins around the app, a kiosk registered as BasRegistration and ActivityAuthorization leave it,
 * launching activities and following the ones they start, and waiting with the main looper running.
 */
final class Kiosk {
    /** The seed's Head Office domain, and the employee who registers the kiosk at its Main Gate. */
    static final String WEB_URL = "https://service.example/ho/web", API_URL = "https://service.example/ho";
    static final String DOMAIN = "Pelvirio Head Office", ADMIN_ID = "12345678", ENTRY_ID = "EP-HO-1", ENTRY_NAME = "Main Gate";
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
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        StubServer server = StubServer.get();
        if (server == null) server = StubServer.start(STATE);
        server.reset();
        ShadowLocationServices.reset();
        StandIns.install(RuntimeEnvironment.getApplication(), LAT, LNG);
        return server;
    }

    /**
     * Registers the kiosk with the server stand-in as the app does (the attendance-ID submit, then
     * the client registration) and writes the files that ActivityAuthorization and BasRegistration
     * write on success.
     */
    static void register() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = API_URL + AppState.urlSuffix;
        String info = post(base + AppState.otpPath, "<xml><emp_id>" + ADMIN_ID + "</emp_id></xml>");
        String pid = RdCaptureStandIn.pidData("<PidOptions/>");
        String reply = post(base + AppState.registrationService, "<Auth><uid>" + ADMIN_ID + "</uid><org_id>" + xpath(info, "xml/details/org_id")
                + "</org_id><entry_point_id>" + ENTRY_ID + "</entry_point_id><pid_data>" + xpath(pid, "PidData/Data")
                + "</pid_data><skey>" + xpath(pid, "PidData/Skey") + "</skey><hmac>" + xpath(pid, "PidData/Hmac")
                + "</hmac><software_version>" + AppState.softwareVersion + "</software_version></Auth>");
        if (!"success".equals(xpath(reply, "xml/status"))) throw new AssertionError("registration refused: " + reply);
        // ActivityAuthorization: the chosen domain, its names, the ID submit's reply
        write(app, "registrationDomain.txt", WEB_URL + "###" + API_URL + "###8###DL");
        write(app, "clientname.txt", DOMAIN + "###" + DOMAIN + "###" + DOMAIN);
        write(app, "locentrypoint.txt", info);
        // BasRegistration, RegisterClientTask.onPostExecute and the entry-point list (the policy's time a minute
        // back, so that a policy the server changes in the test is newer)
        String geotag = String.join("###", xpath(reply, "xml/gps_lat"), xpath(reply, "xml/gps_long"), xpath(reply, "xml/geofence_enforce"),
                xpath(reply, "xml/distance"), xpath(reply, "xml/device_id"), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000)),
                xpath(reply, "xml/only_self_attendance"), xpath(reply, "xml/location_change_permitted"), xpath(reply, "xml/roaming_allowed"));
        write(app, "registrationgeotag.txt", geotag);
        write(app, "registrationInformation.txt", info);
        // AppState.notificationSetting1..16: nothing sets them before registration
        write(app, "notificationtime.txt", String.join("###", Collections.nCopies(16, "null")));
        write(app, "registrationHash.txt", xpath(reply, "xml/hash"));
        write(app, "saveregflag.txt", "reg");
        write(app, "entryPoint.txt", ENTRY_ID + "$" + ENTRY_NAME);
        write(app, "registeredDeviceName.txt", Global.morphoSerial);
        write(app, "registeredAttid.txt", ADMIN_ID);
        write(app, "locchangepermission.txt", xpath(reply, "xml/location_change_permitted"));
        write(app, "roamingallowed.txt", xpath(reply, "xml/roaming_allowed"));
        write(app, "entryPointTime.txt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        write(app, "registeredOsName.txt", Build.VERSION.RELEASE);
        write(app, "entryPointlong.txt", "EP-HO-1#Main Gate#28.613900#77.209000,EP-HO-2#Side Gate#28.614200#77.209500,");
        write(app, "getdc.txt", xpath(pid, "PidData/DeviceInfo/@dc"));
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
            waitFor("an activity started by " + from.getClass().getSimpleName(), 30,
                    () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
            front = Robolectric.buildActivity(startedClass(next[0]), next[0]).setup().get();
        }
        return target.cast(front);
    }

    /** The app's activity class an intent starts. */
    static Class<? extends Activity> startedClass(Intent intent) {
        try {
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
        run(seconds, () -> false);
    }

    private static boolean run(int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.nanoTime();
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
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
                if (!su.getCanonicalPath().endsWith("/stubs/bin/su")) throw new AssertionError("the first su on PATH is " + su + ", not stubs/bin/su");
                return Paths.get(System.getenv().getOrDefault("PELVIRIO_SU_LOG", "target/su.log"));
            }
        }
        throw new AssertionError("no su on PATH: put stubs/bin first (pom.xml does for surefire)");
    }

    private static void write(Context c, String name, String text) throws Exception {
        Files.write(c.getFilesDir().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String xpath(String xml, String path) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(path, new InputSource(new StringReader(xml)));
    }

    private static String post(String url, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", StubServer.get().expectedAuthorizationHeader());
        c.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }
}
