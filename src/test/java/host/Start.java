/*
 * Runs the whole app under Robolectric for a wall-clock time while acting as its Android host.
 * run() starts a StandInServer, gives the files dir storage stats, and opens the launch activity.
 * It then loops every 100 ms: it advances the main looper by the real time that passed, fires due
 * alarms, starts the services queued by HostContext, and follows newly started activities. The
 * activities list works as a back stack with its top at the end; open() stops the old top before
 * pushing, and followActivities() pops finished ones. At the end it screenshots the top activity
 * and prints how many calls of each method the server received.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;

/**
 * The Android host for a run of the player on this machine: starts the CMS stand-in with its
 * example content, starts the app from its manifest, and does the host's part and no more for
 * the given time: gives the device its storage, runs the main looper, fires the alarms that fall
 * due, starts the services the app starts, binds those it binds, opens the activities it opens, and
 * types into the connect wizard what the user would.
 * It prints the app's log and saves a screenshot of the screen.
 *
 * mvn test -Dtest=Start [-Dseconds=120] [-Dcms.address=http://127.0.0.1:9000 -Dcms.key=standin
 *     -Dcms.name=lobby] [-Dcms.port=9000 -Dcms.content=stubs/cms-content] [-Dscreenshot=target/screenshot.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = Start.HostContext.class)
public class Start {
    /** Keeps the services the app starts apart from those it binds, which Robolectric binds itself. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class HostContext extends ShadowContextImpl {
        /**
         * A static concurrent queue, because the shadow instance is made by Robolectric per
         * context and startService may add from any thread while startServices drains it on the
         * test thread.
         */
        static final Queue<Intent> started = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // The intent is queued first, then the default shadow handling still runs, so the host
            // only adds to it.
            started.add(service);
            return super.startService(service);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        System.setProperty("robolectric.bindRealServices", "true");
        // Defaults are port 9000 and the stubs/cms-content folder, matching the defaults shown in
        // the class comment.
        StandInServer cms = StandInServer.start(Integer.getInteger("cms.port", 9000), new File(System.getProperty("cms.content", "stubs/cms-content")));
        System.out.println("host: CMS stand-in at " + cms.address() + " with key " + cms.serverKey);

        // Registers 1,000,000 blocks with 500,000 free and 500,000 available for the files dir, so
        // storage checks in the app see half the space free.
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 500_000, 500_000);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);

        // With no -Dseconds the run lasts 60 s, so end is 60,000 ms after now.
        long end = System.currentTimeMillis() + Long.getLong("seconds", 60) * 1000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            long now = System.currentTimeMillis();
            // The looper is advanced by the real time elapsed since the last pass, for example
            // about 100 ms after one sleep. Delayed posts therefore fall due at the pace of the
            // wall clock, not all at once.
            ShadowLooper.idleMainLooper(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
            fireDueAlarms();
            startServices();
            followActivities();
        }

        screenshot(new File(System.getProperty("screenshot", "target/screenshot.png")));
        java.util.TreeMap<String, Integer> received = new java.util.TreeMap<>();
        // The TreeMap prints methods in sorted order, and merge counts repeats, so three calls of
        // one method show as 3.
        for (StandInServer.Call call : cms.calls()) {
            received.merge(call.method, 1, Integer::sum);
        }
        System.out.println("host: the CMS stand-in received " + received + " (recorded in " + cms.recordDir + ")");
        cms.stop();
    }

    private void open(Intent intent) throws Exception {
        // The intent must name an explicit component, whose class is loaded by name and must be an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!activities.isEmpty()) {
            // The old top is paused and stopped as Android does when a new activity covers it;
            // only the top is ever resumed.
            activities.get(activities.size() - 1).pause().stop();
        }
        // setup() takes the new activity through create, start, resume and making it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        System.out.println("host: started " + type.getName());
        // The wizard is filled only when -Dcms.address is given; otherwise it waits for input that
        // never comes.
        if (System.getProperty("cms.address") != null) {
            if (type.getSimpleName().equals("CmsConnectActivity")) {
                type(controller.get());
            } else if (type.getSimpleName().equals("LicenceCheckActivity")) {
                // On the licence screen the host presses skip, since the host has no licence code
                // to enter.
                controller.get().findViewById(com.primaria.player.R.id.wizard_licence_skip).performClick();
            }
        }
    }

    /** Types the CMS address, key and display name into the wizard and presses connect; skips the licence code. */
    private void type(Activity wizard) {
        set(wizard, com.primaria.player.R.id.wizard_cms_url, System.getProperty("cms.address"));
        set(wizard, com.primaria.player.R.id.wizard_server_key, System.getProperty("cms.key", "standin"));
        set(wizard, com.primaria.player.R.id.wizard_cms_displayName, System.getProperty("cms.name", "lobby"));
        // Connect is pressed only after all three fields are filled.
        wizard.findViewById(com.primaria.player.R.id.wizard_cms_connect_button).performClick();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void followActivities() throws Exception {
        // Every activity started since the last pass is drained in order, so a chain of starts
        // within one pass is opened in turn.
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null) {
            // Only explicit intents into the app's own package are opened; implicit ones or other
            // packages are logged and dropped.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                open(next);
            } else {
                System.out.println("host: not started (outside the app): " + next);
            }
            next = shadowOf(app).getNextStartedActivity();
        }
        // The top is remembered before any removal, so a change of top can be detected afterwards.
        ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
        // The loop walks a copy because finished controllers are removed from the list during it.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            // The size check keeps the last activity even when it is finishing, so top lookups and
            // the screenshot always find one.
            if (activities.size() > 1 && controller.get().isFinishing()) {
                System.out.println("host: finished " + controller.get().getClass().getName());
                if (controller == top) {
                    // Only the top is still resumed, so only it needs pausing; the others were
                    // already stopped when they were covered.
                    controller.pause();
                }
                controller.stop().destroy();
                activities.remove(controller);
            }
        }
        if (top != activities.get(activities.size() - 1)) {
            // When the top was removed, the activity now on top comes back through restart and
            // resume, as a returning activity does.
            activities.get(activities.size() - 1).restart().resume();
        }
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The loop walks a copy, since firing an alarm can change the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            // RTC types are compared with the wall clock and the others with elapsed realtime. For
            // example, an RTC alarm one millisecond in the past fires now, while an elapsed alarm
            // at 5000 waits until uptime reaches 5000.
            long now = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    private void startServices() throws Exception {
        for (Intent intent = HostContext.started.poll(); intent != null; intent = HostContext.started.poll()) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("host: service " + type.getName());
            // A new service instance is built for each queued intent and given one start command
            // with flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private void screenshot(File file) throws Exception {
        View root = activities.get(activities.size() - 1).get().getWindow().getDecorView().getRootView();
        // The size is raised to at least 1 pixel because Bitmap.createBitmap rejects a zero width
        // or height, which an unlaid-out root would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("host: screenshot " + file.getAbsolutePath());
    }
}
