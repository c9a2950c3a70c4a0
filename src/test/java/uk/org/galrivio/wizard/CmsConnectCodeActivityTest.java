/*
 * Pairs the display by code. With a pairing server address and hardware key in the preferences,
 * the activity asks the StandInServer for a code and shows it. It then polls until the code is
 * paired with an address and key, saves both and moves to the licence check. AsyncTasks run
 * inline, so main-looper time alone drives the steps.
 */
package uk.org.galrivio.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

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

import app.settings.Configuration;
import standin.StandInServer;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class CmsConnectCodeActivityTest extends Reset {
    private StandInServer pairing;

    @Before
    public void startPairingService() throws Exception {
        pairing = StandInServer.start(0, new File("stubs/cms-content"));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopPairingService() {
        pairing.stop();
    }

    @Test
    public void aCodePairedInTheCmsSavesItsAddressAndKey() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Committed before loadSettings so the static Configuration reads these values.
        prefs.edit().putString("pairingServerAddress", pairing.address()).putString("hardwareKey", "hw-pairing").commit();
        Configuration.loadSettings(prefs, context, true);

        CmsConnectCodeActivity activity = Robolectric.buildActivity(CmsConnectCodeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // userCodes lists the codes the server generated; the first is the one issued to this
        // activity.
        String userCode = pairing.userCodes().get(0);
        assertEquals(userCode, activity.codeView.getText().toString());
        assertEquals("hw-pairing", pairing.last("generateCode").get("hardwareId"));

        // first poll: the code is not entered in a CMS yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first poll has run after 100 ms while the code is still unpaired, so nothing is
        // saved yet.
        assertNull(prefs.getString("serverAddress", null));

        // The code is paired with this server's own address and key, so those are the values to
        // expect.
        pairing.pair(userCode, pairing.address(), pairing.serverKey);
        // Up to 10 s of looper time for a later poll to see the pairing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(pairing.address(), prefs.getString("serverAddress", ""));
        assertEquals(pairing.serverKey, prefs.getString("serverKey", ""));
        // The static Configuration.serverAddress changes too, not only the preferences.
        assertEquals(pairing.address(), Configuration.serverAddress);

        // A further 100 ms lets the hand-off to LicenceCheckActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(LicenceCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
