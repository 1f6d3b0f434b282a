package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/**
 * The start command: runs the program with its stand-ins.
 *
 *     mvn -q test -Dtest=LaunchApp
 *
 * Starts the attendance-server stand-in (stubs/server), attaches the USB biometric device, sets a
 * location fix, launches the app's launcher activity (MainActivityLaunch) under Robolectric, follows
 * the activities it starts, and prints the screen it reached with the texts it shows (and any dialog
 * or toast); the screenshot goes to target/screenshots/ACTIVITY.png. The RD capture, settings and
 * other outside activities it starts are listed, not followed.
 *
 * System properties (-D...):
 *   pelvirio.state     the server stand-in's state directory (default target/stub-state)
 *   pelvirio.appfiles  a directory holding the app's private files: copied in before the launch and
 *                      back after it, so a later run continues the same installation (default: none,
 *                      every run is a fresh install)
 *   pelvirio.fresh     true: empty the state directory and pelvirio.appfiles first
 *   pelvirio.lat, pelvirio.lng  the location fix (default: the seed's Main Gate)
 *   pelvirio.wait      seconds to wait at most for a screen to settle (default 30)
 *   pelvirio.devices   how many supported USB biometric devices are attached (default 1)
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        checkSuStandIn();
        boolean fresh = Boolean.getBoolean("pelvirio.fresh");
        Path state = Paths.get(System.getProperty("pelvirio.state", "target/stub-state"));
        String appFilesProp = System.getProperty("pelvirio.appfiles", "");
        Path appFiles = appFilesProp.isEmpty() ? null : Paths.get(appFilesProp);
        if (fresh) {
            deleteTree(state);
            if (appFiles != null) deleteTree(appFiles);
        }
        double lat = Double.parseDouble(System.getProperty("pelvirio.lat", "28.6139"));
        double lng = Double.parseDouble(System.getProperty("pelvirio.lng", "77.2090"));
        long waitMillis = Long.parseLong(System.getProperty("pelvirio.wait", "30")) * 1000;
        int devices = Integer.parseInt(System.getProperty("pelvirio.devices", "1"));

        ShadowLocationServices.reset();
        StubServer server = StubServer.start(state);
        say("server stand-in: https://" + StubServer.HOST + " state " + state.toAbsolutePath()
                + (server.expectedAuthorizationHeader() == null ? " (NO credentials: every call gets 401)" : ""));
        try {
            Application app = RuntimeEnvironment.getApplication();
            if (appFiles != null && Files.isDirectory(appFiles)) copyTree(appFiles, app.getFilesDir().toPath());
            StandIns.install(app, lat, lng);
            if (devices == 0) UsbDeviceStandIn.detachAll(app);
            for (int i = 1; i < devices; i++) UsbDeviceStandIn.attach(app);
            say(devices + " USB device(s) attached, location fix " + lat + ", " + lng + ", battery 80% on AC power");

            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) throw new AssertionError("no launcher activity in the manifest");
            Activity front = null;
            ActivityController<? extends Activity> previous = null;
            for (int hops = 0; intent != null && hops < 10; hops++) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                say("starting " + cls.getName());
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
                controller.setup();
                if (previous != null) retire(previous);
                front = controller.get();
                previous = controller;
                intent = settle(front, app.getPackageName(), waitMillis);
            }
            printScreen(front);
            screenshot(front);
            say("server calls: " + server.posts().size());
            for (StubServer.Post p : server.posts()) say("  " + p.route + " " + p.path);
            if (appFiles != null) {
                deleteTree(appFiles);
                copyTree(app.getFilesDir().toPath(), appFiles);
                say("app files saved to " + appFiles.toAbsolutePath());
            }
        } finally {
            server.stop();
        }
    }

    /** Nothing may reach the machine's own su: the first su on PATH must be the stand-in in stubs/bin. */
    private static void checkSuStandIn() throws IOException {
        String path = System.getenv("PATH");
        for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
            File su = new File(dir, "su");
            if (su.canExecute()) {
                if (su.getCanonicalPath().endsWith("/stubs/bin/su")) return;
                throw new AssertionError("the first su on PATH is " + su + ", not the stand-in stubs/bin/su: refusing to start");
            }
        }
        throw new AssertionError("no su on PATH: put stubs/bin first on PATH (pom.xml does for surefire)");
    }

    /**
     * Runs the main looper in step with real time until the screen settles (no AsyncTask running
     * and the same texts, digits aside, for two seconds) or the activity starts another of the
     * app's activities, which is returned. Other started intents are listed.
     */
    private static Intent settle(Activity front, String pkg, long waitMillis) throws InterruptedException {
        long start = System.currentTimeMillis();
        long last = System.nanoTime();
        long stableSince = start;
        String before = null;
        Intent next = null;
        while (System.currentTimeMillis() - start < waitMillis) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            Intent started;
            while ((started = shadowOf(front).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && pkg.equals(started.getComponent().getPackageName())) next = started;
                else say("started (not followed): " + started);
            }
            if (next != null) return next;
            // digits left out: a running clock does not keep the screen from settling
            String snapshot = (front.isFinishing() + "|" + String.join("|", texts(front)) + "|" + ShadowToast.getTextOfLatestToast())
                    .replaceAll("[0-9]", "");
            boolean busy = AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor
                    && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            if (busy || !snapshot.equals(before)) {
                before = snapshot;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince >= 2000) {
                return null;
            }
            Thread.sleep(100);
        }
        say("screen did not settle within " + waitMillis / 1000 + " s");
        return null;
    }

    private static void retire(ActivityController<? extends Activity> c) {
        try {
            if (c.get().isFinishing()) c.pause().stop().destroy();
            else c.pause().stop();
        } catch (RuntimeException e) {
            say("(closing " + c.get().getClass().getSimpleName() + ": " + e + ")");
        }
    }

    // ------------------------------------------------------------------------------------------
    // What the screen shows
    // ------------------------------------------------------------------------------------------

    private static void printScreen(Activity a) {
        say("SCREEN: " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : "") + " title \"" + a.getTitle() + "\"");
        for (String t : texts(a)) say("  " + t);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            say("DIALOG " + d.getClass().getSimpleName() + ":");
            List<String> l = new ArrayList<>();
            walk(d.getWindow().getDecorView(), l);
            for (String t : l) say("  " + t);
        }
        if (ShadowToast.getTextOfLatestToast() != null) say("TOAST: " + ShadowToast.getTextOfLatestToast());
    }

    private static List<String> texts(Activity a) {
        List<String> l = new ArrayList<>();
        walk(a.getWindow().getDecorView(), l);
        return l;
    }

    /** Visible views that show text: TextViews (with buttons, check boxes, edit fields) and spinners. */
    private static void walk(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = name(v);
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            SpinnerAdapter ad = s.getAdapter();
            List<String> items = new ArrayList<>();
            for (int i = 0; ad != null && i < ad.getCount(); i++) items.add(String.valueOf(ad.getItem(i)));
            out.add(name + " (Spinner): selected \"" + s.getSelectedItem() + "\" items " + items);
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            String extra = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [checked]" : " [unchecked]") : "";
            if (v instanceof EditText && text.isEmpty() && t.getHint() != null) extra += " hint \"" + t.getHint() + "\"";
            if (!text.isEmpty() || !extra.isEmpty() || v instanceof EditText)
                out.add(name + " (" + v.getClass().getSimpleName() + "): \"" + text.replace("\n", "\\n") + "\"" + extra);
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), out);
        }
    }

    private static String name(View v) {
        if (v.getId() == View.NO_ID) return "-";
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return "#" + Integer.toHexString(v.getId());
        }
    }

    /** Draws the activity's window (and a showing dialog's) into target/screenshots/NAME.png. */
    private static void screenshot(Activity a) throws IOException {
        String base = "target/screenshots/" + a.getClass().getSimpleName();
        save(a.getWindow().getDecorView(), new File(base + ".png"));
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) save(d.getWindow().getDecorView(), new File(base + "-dialog" + (++n) + ".png"));
    }

    private static void save(View root, File out) throws IOException {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        say("screenshot " + out.getPath() + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    // ------------------------------------------------------------------------------------------

    private static void say(String s) {
        System.out.println("[LaunchApp] " + s);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(x);
        }
    }
}
