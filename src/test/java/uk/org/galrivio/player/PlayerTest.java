/*
 * Drives the Player activity under Robolectric along three paths. Without a saved CMS address it
 * must hand over to the connect wizard and build no display manager. Memory-trim callbacks must
 * reach FaultManager only at the critical level. With a seeded schedule, the first layout, region
 * and media widget must be on screen until the activity is paused and stopped. The server opened
 * by the last test is kept in a field so the @After method can stop it even when an assertion
 * fails.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.core.DisplayManager;
import app.core.Layout;
import app.core.LayoutRegion;
import log.FaultManager;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.wizard.CmsConnectActivity;
import xfa.media.MediaWidget;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Only the scheduled-layout test sets this; otherwise it stays null, hence the null check in
     * stopCms.
     */
    private StandInServer cms;

    @After
    public void stopCms() {
        if (cms != null) cms.stop();
    }

    @Test
    public void withoutCmsAddressTheConnectWizardOpens() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();

        // No serverAddress is written in this test, so the first started activity is expected to
        // be the wizard. A null intent here would throw on getComponent instead of failing an
        // assertion.
        Intent next = shadowOf(player).getNextStartedActivity();
        assertEquals(CmsConnectActivity.class.getName(), next.getComponent().getClassName());
        assertNull(player.displayManager);
    }

    @Test
    public void onlyACriticalTrimLevelIsReportedAsAMemoryFault() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();

        // The non-critical level is checked first, so a fault already recorded by the critical
        // call cannot hide a wrong report.
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertFalse(FaultManager.isFaulty("onTrimMemory"));
        player.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(FaultManager.isFaulty("onTrimMemory"));
    }

    @Test
    public void withCmsAddressTheScheduledLayoutIsOnScreenUntilStopped() throws Exception {
        // Port 0 lets the server take any free port; it serves files from the stubs/cms-content
        // directory.
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        Library.seed(context, cms, Library.layout(1, 7), "1.xlf", "circle.png");

        ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
        // Two seconds of main-looper time let the queued start-up work run; without it nothing is
        // on screen yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        DisplayManager displayManager = controller.get().displayManager;
        assertTrue(displayManager.running);
        Layout layout = displayManager.layoutManager.currentLayout;
        assertEquals(1, layout.layoutId);
        assertTrue(layout.isRunning());
        LayoutRegion region = layout.regions.get(0);
        assertEquals("11", region.regionId);
        MediaWidget image = region.getCurrentMedia();
        assertEquals("101", image.mediaId);
        // indexOfChild gives -1 for a view that is not a child, so >= 0 shows the image view was
        // added to the scene container.
        assertTrue(displayManager.scene.container.indexOfChild(image.getView()) >= 0);

        // The layout object read before stopping is checked afterwards, since currentLayout is
        // cleared by the stop.
        controller.pause().stop();
        assertFalse(displayManager.running);
        assertNull(displayManager.layoutManager.currentLayout);
        assertFalse(layout.isRunning());
    }
}
