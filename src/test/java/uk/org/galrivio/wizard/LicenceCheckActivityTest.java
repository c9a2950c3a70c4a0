/*
 * Checks the licence wizard step during the trial. The server address comes from the preferences
 * and AsyncTasks run inline. An email refused by the StandInServer must show the trial-failure
 * error, keep the display licensed as "trial" and start no next activity.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.primaria.player.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.settings.Configuration;
import app.settings.LicenceState;
import standin.StandInServer;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckActivityTest extends Reset {
    private StandInServer cms;

    @Before
    public void startLicenceServer() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        // The address is committed before loadSettings so Configuration holds it when the activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverAddress", cms.address()).commit();
        Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    @After
    public void stopLicenceServer() {
        cms.stop();
    }

    @Test
    public void aRefusedCheckInsideTheTrialLeavesTheTrial() {
        LicenceCheckActivity activity = Robolectric.buildActivity(LicenceCheckActivity.class).setup().get();
        TextView existing = activity.findViewById(R.id.wizard_licence_existing_info);
        // The existing-state line is formatted with 14 as the count the test expects.
        assertEquals(activity.getString(R.string.licence_dialog_currentstate_trial, 14), existing.getText().toString());

        activity.licenceField.setText("licence@example.org");
        activity.findViewById(R.id.wizard_licence_button).performClick();
        // One idle covers the check, as the request runs inline.
        shadowOf(Looper.getMainLooper()).idle();

        // The server recorded the email field of the android_licence request.
        assertEquals("licence@example.org", cms.last("android_licence").get("email"));
        assertEquals(activity.getString(R.string.licence_dialog_failed_trial), activity.licenceField.getError().toString());
        // A refusal inside the trial keeps the trial licence: isLicensed stays true and the type
        // stays "trial".
        assertTrue(LicenceState.isLicensed(activity));
        assertEquals("trial", LicenceState.licence_type);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
