/*
 * Robolectric tests that drive the ad-exchange path against a StandInServer whose exchange serves
 * prepared ads and wrappers. Each test gets a fresh server from the @Before method, which points
 * Configuration at the exchange address and a fixed hardware key, and the server is stopped
 * afterwards. play() seeds layout 1 and switches the exchange on in shared preferences before
 * building the Player. idle() advances the main looper's clock and then sleeps briefly so real
 * request and download threads can catch up. Tests then check the manager's state and the calls
 * the server recorded.
 */
package adspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.DisplayManager;
import app.core.Layout;
import app.settings.Configuration;
import standin.AdExchange;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.player.Player;

@RunWith(RobolectricTestRunner.class)
public class AdspaceExchangeManagerTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer cms;
    private AdExchange exchange;

    @Before
    public void standIn() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        exchange = cms.adExchange;
        // Set here, before play() or a manager is created, so both are built after these values
        // are in place.
        Configuration.adspaceExchangeUrl = exchange.address();
        Configuration.hardwareKey = "ad-test";
    }

    @After
    public void stopStandIn() {
        // Stops the server after each test so the next test's @Before starts its own.
        cms.stop();
    }

    /** Starts the Player with layout 1 scheduled and the ad exchange on, as the settings would have it. */
    private DisplayManager play() throws Exception {
        Library.seed(context, cms, Library.layout(1, 7), "1.xlf", "circle.png");
        // commit() writes synchronously, so these values are stored before the Player activity
        // below is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isAdspaceEnabled", true).putString("hardwareKey", "ad-test")
                .putString("adspaceExchangeUrl", exchange.address()).commit();
        // setup() takes the activity through create, start and resume; idle(2) then gives the
        // first layout two seconds of looper time.
        DisplayManager display = Robolectric.buildActivity(Player.class).setup().get().displayManager;
        idle(2);
        return display;
    }

    /** Runs the display until the ad slot is on screen (it comes due after layout 1's 10 s), or gives up after a minute. */
    private static Layout untilAdShows(DisplayManager display) throws Exception {
        // Checks once per simulated second and returns null after 60 tries, which the empty-answer
        // test relies on to show that no ad slot ever played.
        for (int second = 0; second < 60; second++) {
            Layout current = display.layoutManager.currentLayout;
            if (current != null && current.layoutInfo.isAdspaceExchange)
                return current;
            idle(1);
        }
        return null;
    }

    /** Runs the display's clock on, giving the ad requests and downloads (real threads) time too. */
    private static void idle(int seconds) throws Exception {
        // idleFor runs every main-looper task due within the span on the paused clock; the 20 ms
        // real sleep lets background threads post their results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(20);
    }

    private List<StandInServer.Call> awaitCalls(String method) throws Exception {
        // Polls up to 200 times at 25 ms (about 5 s) and returns whatever was recorded even if it
        // is still empty, so the caller's assertion reports the count.
        for (int i = 0; i < 200 && cms.calls(method).isEmpty(); i++)
            Thread.sleep(25);
        return cms.calls(method);
    }

    @Test
    public void anAdSlotIsScheduledAndPlayingItFiresTheImpression() throws Exception {
        android.util.DisplayMetrics screen = context.getResources().getDisplayMetrics();
        // The ad is sized to the screen's own pixels, and its last argument is its length in
        // seconds (15 here gives parseDuration 15 in the next test), which idle(11) later runs
        // past.
        exchange.addAd("7", "circle.png", "image/png", screen.widthPixels, screen.heightPixels, 10);

        DisplayManager display = play();
        // the request runs on its own thread
        for (int i = 0; i < 200 && display.adspaceManager.getSov() == 0; i++)
            Thread.sleep(25);
        // The loop above waits up to about 5 s for getSov() to leave 0 before its exact value is
        // checked.
        assertEquals(4, display.adspaceManager.getSov());
        Layout ad = untilAdShows(display);
        assertTrue("the ad slot plays", ad != null);
        // The exchange ad plays under media id "axe", the same prefix seen in the file name
        // checked in aWrapperIsFollowedToItsAd.
        assertEquals("axe", ad.regions.get(0).getCurrentMedia().mediaId);

        // 11 s covers the ad's 10 s, so it has played through before the impressions are read.
        idle(11);
        List<StandInServer.Call> impressions = awaitCalls("impression");
        assertEquals(1, impressions.size());
        assertEquals("7", impressions.get(0).get("id"));
        assertTrue(cms.calls("error").isEmpty());
    }

    @Test
    public void aWrapperIsFollowedToItsAd() throws Exception {
        exchange.addAd("8", "circle.png", "image/png", 64, 64, 15).wrapped = true;
        // The assertions below read the result straight after refreshAds(true) returns, with no
        // waiting.
        AdspaceExchangeManager manager = new AdspaceExchangeManager(context);

        manager.refreshAds(true);

        assertEquals(1, manager.ads.size());
        AdspaceItem ad = manager.ads.get(0);
        assertTrue(ad.isWrapper && ad.resolved);
        assertEquals(15, AdspaceItem.parseDuration(ad.duration));
        assertEquals("axe_circle.png", ad.getFileName());
        // the wrapper's tracking and the inline ad's
        assertEquals(2, ad.impressions.size());
        // With a single 15 s ad, the average is that ad's 15.
        assertEquals(15, manager.getAvgDuration());
    }

    @Test
    public void anEmptyOrBrokenAnswerRaisesTheErrorUrlAndTheScheduleStays() throws Exception {
        // Two wrappers that cannot be followed: one target gives an empty answer, and the other is
        // an image file rather than an ad document.
        exchange.addWrapper("5", cms.address() + "/vast/ad/none");
        exchange.addWrapper("6", cms.address() + "/files/circle.png");

        DisplayManager display = play();
        List<StandInServer.Call> errors = awaitCalls("error");
        // awaitCalls returns as soon as the first error arrives, so this keeps re-reading for up
        // to about 5 s more until both are in.
        for (int i = 0; i < 200 && errors.size() < 2; i++, errors = cms.calls("error"))
            Thread.sleep(25);
        assertEquals(2, errors.size());
        for (StandInServer.Call error : errors)
            assertEquals("303", error.get("code"));
        // Neither failed wrapper leaves an ad behind.
        assertEquals(0, display.adspaceManager.getAdCount());

        // A full minute of looper time passes with no ad slot, and layout 1 is still the one
        // playing.
        assertEquals(null, untilAdShows(display));
        assertEquals(1, display.layoutManager.currentLayout.layoutId);
        assertTrue(cms.calls("impression").isEmpty());
    }
}
