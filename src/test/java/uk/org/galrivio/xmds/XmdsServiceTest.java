/*
 * Robolectric tests that run the player's sync cycle against a StandInServer serving a temporary
 * copy of stubs/cms-content, then check both sides: what the server recorded, through cms.last and
 * cms.calls, and what reached the library, through FileManager. Before each test the server starts
 * and the display is connected by writing its address, key and hardware key to the default
 * preferences and loading them into Configuration; after each test the server stops. A test
 * changes what the CMS offers by editing files in content before calling runCycle, which hands an
 * XmdsService intent to Library.runCycle.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.common.io.Files;
import com.primaria.player.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import app.core.FileManager;
import app.log.LogEntry;
import app.settings.Configuration;
import app.settings.ErrorReporter;
import app.settings.LicenceState;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.update.InstallService;

@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    private File content;
    private StandInServer cms;

    @Before
    public void startCms() throws Exception {
        // The CMS's content, copied so a test can change a file on the CMS.
        content = java.nio.file.Files.createTempDirectory("cms-content").toFile();
        // listFiles gives null when stubs/cms-content is not a folder under the working directory,
        // and setup then fails here with a NullPointerException.
        for (File file : new File("stubs/cms-content").listFiles())
            Files.copy(file, new File(content, file.getName()));
        // Port 0 is passed, and the actual address is read back through cms.address() instead of
        // being fixed.
        cms = StandInServer.start(0, content);
        // Gives the files folder 10000 blocks, all free and available, so any code that checks
        // free space sees the storage as empty.
        ShadowStatFs.registerStats(context.getFilesDir(), 10000, 10000, 10000);
        connect(cms.address(), cms.serverKey);
    }

    @After
    public void stopCms() {
        cms.stop();
    }

    /** The CMS address and key as the user gives them in the connect wizard. */
    private void connect(String address, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the values are in place before loadSettings reads prefs;
        // display-1 is the hardware key that the first test expects registration to carry.
        prefs.edit().putString("serverAddress", address).putString("serverKey", key).putString("hardwareKey", "display-1").commit();
        Configuration.loadSettings(prefs, context, true);
    }

    private void runCycle() throws InterruptedException {
        Library.runCycle(new Intent(context, XmdsService.class));
    }

    @Test
    public void theCollectAlarmRunsACycleThatFillsTheLibraryAndSendsTheLogs() throws Exception {
        // Logged before the cycle so that the final assertion can find its message in the
        // submitLog call.
        ErrorReporter.report(new LogEntry(context, "App Start", "both", null, "Application started"), true);

        // Armed as the Player arms it; fired as Android fires it.
        XmdsServiceReceiver.scheduleAlarm(context);
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Fires the alarm that scheduleAlarm just set; idling the main looper then lets the
        // receiver start the service, and the started intent must name XmdsService before it is
        // run.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(XmdsService.class.getName(), started.getComponent().getClassName());
        Library.runCycle(started);

        assertEquals("display-1", cms.last("registerDisplay").get("hardwareKey"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getString("tags", "").contains("site"));
        assertEquals(Files.asCharSource(new File(content, "schedule.xml"), java.nio.charset.StandardCharsets.UTF_8).read(),
                Files.asCharSource(FileManager.getStoredFile(context, "schedule.xml"), java.nio.charset.StandardCharsets.UTF_8).read());
        // Each file the CMS offers must arrive byte for byte and also pass FileManager's own
        // validity check.
        for (String name : new String[]{"1.xlf", "2.xlf", "3.xlf", "circle.png"}) {
            assertArrayEquals(name, Files.toByteArray(new File(content, name)), Files.toByteArray(FileManager.getStoredFile(context, name)));
            assertTrue(name, FileManager.getInstance(context).isResourceValid(context, name));
        }
        assertTrue(cms.last("submitLog").get("logXml").contains("Application started"));
    }

    @Test
    public void anUnreachableCmsLeavesTheLibraryAsItIs() throws Exception {
        cms.stop();
        runCycle();

        // With the server down, the cycle records the connection-unavailable status exactly once
        // and stores no schedule.
        assertEquals(context.getString(R.string.cms_status_connection_not_available), LicenceState.licence_status);
        assertEquals(1, LicenceState.call_count);
        assertFalse(FileManager.getStoredFile(context, "schedule.xml").exists());
    }

    @Test
    public void aKeyTheCmsRefusesStopsTheCycleAtRegistration() throws Exception {
        connect(cms.address(), "not-the-key");
        runCycle();

        assertFalse(LicenceState.license_checked);
        // The refused key must end the cycle at registration: no schedule or requiredFiles call
        // reaches the CMS afterwards.
        assertTrue(LicenceState.licence_status, LicenceState.licence_status.startsWith("Register error: The Server key"));
        assertTrue(cms.calls("schedule").isEmpty());
        assertTrue(cms.calls("requiredFiles").isEmpty());
    }

    @Test
    public void aFileWhoseMd5NoLongerMatchesTheCmsIsFetchedAgain() throws Exception {
        runCycle();
        File image = new File(content, "circle.png");
        byte[] changed = Files.toByteArray(image);
        // Flipping the lowest bit of the last byte keeps the size but changes the content and so
        // its MD5; the second cycle must fetch it again, giving two getFile calls for circle.png,
        // one per cycle.
        changed[changed.length - 1] ^= 1;
        Files.write(changed, image);

        runCycle();

        assertArrayEquals(changed, Files.toByteArray(FileManager.getStoredFile(context, "circle.png")));
        assertEquals(2, cms.calls("getFile").stream().filter(c -> "circle.png".equals(c.get("fileId"))).count());
    }

    @Test
    public void aFileOfferedOverHttpArrivesAPurgedOneGoesAndAnAnnouncedUpdateIsInstalled() throws Exception {
        // http.txt names circle.png and purge.txt names old.png; the assertions expect circle.png
        // to arrive through a files call and never through getFile, and old.png, written into the
        // library first, to be deleted.
        Files.write("circle.png\n".getBytes(), new File(content, "http.txt"));
        Files.write("old.png\n".getBytes(), new File(content, "purge.txt"));
        // An APK together with update.json must make the cycle start InstallService with the
        // stored APK's absolute path as apkLocation.
        Files.copy(new File("stubs/cms-extras/player-2.apk"), new File(content, "player-2.apk"));
        Files.copy(new File("stubs/cms-extras/update.json"), new File(content, "update.json"));
        File old = FileManager.getStoredFile(context, "old.png");
        Files.write(new byte[]{1}, old);
        XmdsServiceReceiver.scheduleAlarm(context);

        runCycle();
        runCycle();

        assertTrue(FileManager.getInstance(context).isResourceValid(context, "circle.png"));
        assertEquals("circle.png", cms.last("files").get("name"));
        assertTrue(cms.calls("getFile").stream().noneMatch(c -> "circle.png".equals(c.get("fileId"))));
        assertFalse(old.exists());
        Intent install = shadowOf((Application) context).getNextStartedService();
        assertEquals(InstallService.class.getName(), install.getComponent().getClassName());
        assertEquals(FileManager.getStoredFile(context, "player-2.apk").getAbsolutePath(), install.getStringExtra("apkLocation"));
    }
}
