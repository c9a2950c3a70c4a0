/*
 * Drives SettingsActivity under Robolectric against a StandInServer acting as the CMS. Before each
 * test the server is started, its address and key are written to the default shared preferences
 * and loaded into Configuration, each external files volume is marked mounted, and the activity is
 * set up. After each test the server is stopped. fragment looks up the SettingsFragment in the
 * activity's content view, and click presses an entry and polls until its summary appears.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.primaria.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import app.settings.Configuration;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.player.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer cms;
    private ActivityController<SettingsActivity> controller;

    /** The settings as the Player leaves them: a CMS address, loaded into Configuration. */
    @Before
    public void connect() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the loadSettings call on the next line sees these
        // values.
        prefs.edit().putString("serverAddress", cms.address()).putString("serverKey", cms.serverKey).commit();
        Configuration.loadSettings(prefs, context, true);
        // the host's part: the external volume is mounted
        for (File volume : context.getExternalFilesDirs(null))
            ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        // Built last so the screen starts with the server settings and mounted volumes already in
        // place.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    }

    @After
    public void stopCms() {
        cms.stop();
    }

    private SettingsFragment fragment() {
        // Looked up on each call from the controller's current activity rather than cached.
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the entry as the list would and waits for the answer to become its summary. */
    private CharSequence click(String key) throws Exception {
        SettingsFragment fragment = fragment();
        Preference preference = fragment.findPreference(key);
        preference.performClick(fragment.getPreferenceScreen());
        // Polls at most 100 times at 50 ms, about 5 seconds, running main-looper tasks each time;
        // a summary still null is returned as null, and the caller's assertion then fails.
        for (int i = 0; i < 100 && preference.getSummary() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return preference.getSummary();
    }

    @Test
    public void aChangedPreferenceReachesConfigurationWhenTheScreenCloses() {
        // the CMS stand-in answers version 7: the version 4 screen
        Preference checkDateTime = fragment().findPreference("checkDateTimeOnStart");
        // The flag starts false, so a true value after the screen closes can only come from the
        // click.
        assertFalse(Configuration.checkDateTimeOnStart);

        checkDateTime.performClick(fragment().getPreferenceScreen());
        // The value is checked only after pause and stop, the point at which the screen is meant
        // to pass its changes on.
        controller.pause().stop();

        assertTrue(Configuration.checkDateTimeOnStart);
    }

    @Test
    public void theSuCheckReportsItsResultAlsoAfterTheScreenCameBack() throws Exception {
        // The screen goes through a full pause, stop, start and resume before the click, so the
        // result must still reach the summary of the screen that came back.
        controller.pause().stop().start().resume();

        CharSequence summary = click("checkSu");

        // whether su answers is the host's matter: either answer shows
        assertTrue(String.valueOf(summary), Arrays.asList(context.getString(R.string.pref_su_available),
                context.getString(R.string.pref_su_not_available)).contains(String.valueOf(summary)));
    }

    @Test
    public void theRootCaCheckReportsItsResult() throws Exception {
        // from Android 7.1 the root CA is always there
        assertEquals(context.getString(R.string.pref_lerootca_available), click("checkLeRootCa"));
    }

    @Test
    public void aLibraryMoveTakesTheMediaAndLeavesWhatFileManagerReadsInternally() throws Exception {
        // Seeds layout 1 under schedule 7 with its two files, which start in internal storage.
        Library.seed(context, cms, Library.layout(1, 7), "1.xlf", "circle.png");

        // the user picks the external volume
        ListPreference location = (ListPreference) fragment().findPreference("externalStorageLocation");
        // Index 1 picks the second entry value of the list.
        location.setValue(location.getEntryValues()[1].toString());
        File internal = context.getFilesDir();
        // Waits up to 100 times 50 ms for both files to leave internal storage, since the move
        // finishes outside this thread.
        for (int i = 0; i < 100 && (new File(internal, "1.xlf").exists() || new File(internal, "circle.png").exists()); i++)
            Thread.sleep(50);
        File moved = FileManager.getStoredFile(context, "circle.png");
        // The stored file must now resolve outside the internal files directory and still exist
        // there.
        assertFalse(moved.getPath().startsWith(internal.getPath()));
        assertTrue(moved.exists());

        // the player's next start reads the schedule and checksums from internal storage, the media from the new one
        FileManager.initialise();
        ScheduleManager scheduleManager = new ScheduleManager(context, null, new PlayCounter(context), null);
        scheduleManager.loadFromFile();
        ArrayList<LayoutSchedule> active = scheduleManager.resolveActiveAndValid();
        // Exactly one active item, layout 1, shows that the schedule still resolves once the
        // library has moved.
        assertEquals(1, active.size());
        assertEquals(1, active.get(0).layoutId);
    }
}
