/*
 * Fills the CMS connect form and presses connect against a StandInServer, covering a good
 * registration, an empty field and a refused key. @Before starts the server, runs AsyncTasks
 * inline, allows overlays, grants the storage, location and media-image permissions and loads
 * settings from the default preferences. Each test then inspects the server's recorded calls, the
 * saved preferences and the activity's fields.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.primaria.player.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import app.settings.Configuration;
import standin.StandInServer;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class CmsConnectActivityTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer cms;

    @Before
    public void startCms() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        // Runnable::run makes every AsyncTask's background work run at once on the caller, so one
        // main-looper idle after the click covers the whole request.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    @After
    public void stopCms() {
        cms.stop();
    }

    /** Types the form as a user would and presses connect. */
    private CmsConnectActivity connect(String url, String key, String displayName) {
        CmsConnectActivity activity = Robolectric.buildActivity(CmsConnectActivity.class).setup().get();
        activity.serverUrlField.setText(url);
        activity.serverKeyField.setText(key);
        activity.displayNameField.setText(displayName);
        activity.findViewById(R.id.wizard_cms_connect_button).performClick();
        // idle runs only what is due now; the delayed hand-off is reached later with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void typedDetailsRegisterWithThatCmsAreSavedAndLeadToTheLicenceCheck() {
        CmsConnectActivity activity = connect(cms.address(), cms.serverKey, "Lobby");

        // last returns the most recent registerDisplay call, whose fields must be the ones typed.
        StandInServer.Call register = cms.last("registerDisplay");
        assertEquals("Lobby", register.get("displayName"));
        assertEquals(cms.serverKey, register.get("serverKey"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(cms.address(), prefs.getString("serverAddress", ""));
        assertEquals(cms.serverKey, prefs.getString("serverKey", ""));
        assertEquals("Lobby", prefs.getString("displayName", ""));
        // The success text only has to begin with the registered status, since more may follow it.
        assertTrue(((TextView) activity.successView).getText().toString().startsWith(activity.getString(R.string.status_registered)));

        // 1.5 s of looper time lets the delayed start of the licence check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(LicenceCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndNothingIsSent() {
        // Only the display name is empty, so only its field shows the error and no request reaches
        // the server.
        CmsConnectActivity activity = connect(cms.address(), cms.serverKey, "");

        assertEquals(activity.getString(R.string.wizard_error_field_required), activity.displayNameField.getError().toString());
        assertNull(activity.serverUrlField.getError());
        assertTrue(cms.calls("registerDisplay").isEmpty());
    }

    @Test
    public void aRefusedKeyShowsTheCmsError() {
        // "wrong" is not the server's key, so exactly one registerDisplay call is made and
        // refused.
        CmsConnectActivity activity = connect(cms.address(), "wrong", "Lobby");

        assertEquals(1, cms.calls("registerDisplay").size());
        // Formatted with an empty argument, status_register_error gives the fixed prefix the error
        // must begin with.
        assertTrue(activity.serverUrlField.getError().toString().startsWith(activity.getString(R.string.status_register_error, "")));
        // Null means no further activity was started after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
