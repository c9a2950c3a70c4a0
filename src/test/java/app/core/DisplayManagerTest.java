/*
 * Robolectric tests of the display as a whole: each one starts the Player activity over a
 * StandInServer and checks what LayoutManager, the overlays, the scene or the web server show
 * after simulated time passes. There are two play() overloads. One seeds the library from a
 * schedule string and named files; the other writes the test's own layout XML. Both then call
 * start(), which builds the activity and idles two seconds. idle() only advances the main looper's
 * clock, so timings such as a 10 s image are reached exactly. @After stops the server when one was
 * started.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import app.schedule.FlagState;
import app.settings.RequiredFile;
import de.greenrobot.event.EventBus;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsService;

@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer cms;
    /**
     * Not final: the screenshot test points it at a temporary copy so it can edit the settings.xml
     * the server serves.
     */
    private File content = new File("stubs/cms-content");

    @After
    public void stopCms() {
        // Null when a test failed before play() started the server.
        if (cms != null) cms.stop();
    }

    /** Seeds the library, starts the Player as Android would and lets it run for a while. */
    private DisplayManager play(String schedule, String... files) throws Exception {
        cms = StandInServer.start(0, content);
        Library.seed(context, cms, schedule, files);
        return start();
    }

    /** Stores a layout of the test's own, as the CMS cycle leaves it, then plays it as the Schedule. */
    private DisplayManager play(int layoutId, String xlf) throws Exception {
        cms = StandInServer.start(0, content);
        // The schedule names layoutId, while that layout's file is written just below from xlf.
        Library.seed(context, cms, Library.layout(layoutId, 7), "circle.png");
        File file = new File(context.getFilesDir(), layoutId + ".xlf");
        Files.write(file.toPath(), xlf.getBytes(StandardCharsets.UTF_8));
        // The checksum from RequiredFile.md5Of is taken over the bytes just written, and save()
        // stores it, so FileManager's record matches the file on disk.
        FileManager.getInstance(context).putChecksum(file.getName(), RequiredFile.md5Of(file));
        FileManager.getInstance(context).save(context);
        return start();
    }

    private DisplayManager start() {
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        idle(2);
        return player.displayManager;
    }

    private static void idle(int seconds) {
        // Unlike the ad test's idle, there is no real sleep here: only main-looper work advances.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void theNextLayoutFollowsWhenTheCurrentOneExpires() throws Exception {
        DisplayManager displayManager = play(Library.layout(1, 7) + Library.layout(5, 8),
                "1.xlf", "5.xlf=1.xlf", "circle.png");
        LayoutManager layoutManager = displayManager.layoutManager;
        Layout first = layoutManager.currentLayout;
        assertEquals(1, first.layoutId);

        // the image plays for 10 s, then the layout expires
        idle(10);
        // Ten seconds in, layout 1's image has run its length, so layout 5 has taken over and is
        // running.
        assertEquals(5, layoutManager.currentLayout.layoutId);
        assertTrue(layoutManager.currentLayout.isRunning());

        // the old layout is torn down once its region has exited
        assertTrue(first.destroyed);

        // Another 11 s brings the schedule round to layout 1 again, built as a fresh Layout and
        // not the destroyed first one.
        idle(11);
        assertEquals(1, layoutManager.currentLayout.layoutId);
        assertNotSame(first, layoutManager.currentLayout);
    }

    @Test
    public void theScheduleKeepsItsOrderAndPreviousGoesBackOne() throws Exception {
        DisplayManager displayManager = play(Library.layout(1, 7) + Library.layout(5, 8) + Library.layout(6, 9),
                "1.xlf", "5.xlf=1.xlf", "6.xlf=1.xlf", "circle.png");
        LayoutManager layoutManager = displayManager.layoutManager;
        assertEquals(1, layoutManager.currentLayout.layoutId);

        // "next" before layout 1 has prepared its next: 5 starts, then 6 follows it
        layoutManager.triggerStartNextLayout();
        idle(1);
        assertEquals(5, layoutManager.currentLayout.layoutId);
        // Layout 5 gets its 10 s, so within 11 s layout 6 is current.
        idle(11);
        assertEquals(6, layoutManager.currentLayout.layoutId);

        // layout 1 is prepared after 6 and stays so when the unchanged Schedule is read again
        idle(3);
        // nextLayout holds the layout prepared ahead of the current one.
        Layout prepared = layoutManager.nextLayout;
        assertEquals(1, prepared.layoutId);
        EventBus.getDefault().post(new FlagState());
        idle(1);
        // assertSame, not an id check, so rebuilding an equal layout would fail this.
        assertSame(prepared, layoutManager.nextLayout);

        // "previous" goes back to 5
        layoutManager.layoutPrevious();
        idle(1);
        assertEquals(5, layoutManager.currentLayout.layoutId);
    }

    /**
     * The %s slots are media id, duration in seconds, and extra attributes such as toDt; the image
     * is always circle.png.
     */
    private static final String IMAGE = "<media id=\"%s\" type=\"image\" render=\"native\" duration=\"%s\"%s>"
            + "<options><uri>circle.png</uri></options><raw/></media>";
    /**
     * The %s slots are region id, left offset, loop flag (1 or 0) and the media XML; two 960-wide
     * regions fill the 1920-wide layout.
     */
    private static final String REGION = "<region id=\"%s\" width=\"960\" height=\"1080\" top=\"0\" left=\"%s\" zindex=\"1\">"
            + "<options><loop>%s</loop></options>%s</region>";

    @Test
    public void aLoopingRegionRepeatsItsOnlyWidgetInDate() throws Exception {
        // Region 51 loops over media 501, whose toDt of 2001 is already past, and media 502;
        // region 52 does not loop and holds one 20 s image.
        DisplayManager displayManager = play(5, "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000\" background=\"\">"
                + String.format(REGION, 51, 0, 1, String.format(IMAGE, 501, 10, " toDt=\"2001-01-01 00:00:00\"") + String.format(IMAGE, 502, 10, ""))
                + String.format(REGION, 52, 960, 0, String.format(IMAGE, 503, 20, "")) + "</layout>");
        Layout layout = displayManager.layoutManager.currentLayout;
        assertEquals(5, layout.layoutId);
        LayoutRegion looping = layout.regions.get(0);
        // Media 501 is passed over, so 502 is shown first.
        assertEquals("502", looping.getCurrentMedia().mediaId);

        // the other region plays on for 20 s while this one repeats its widget
        idle(12);
        // At 12 s region 51's 10 s image has ended once, but region 52's 20 s image keeps the same
        // layout current.
        assertSame(layout, displayManager.layoutManager.currentLayout);
        assertEquals("502", looping.getCurrentMedia().mediaId);
        assertNotSame(looping.media.get(0), looping.getCurrentMedia());
        // The repeated widget's view is actually shown, not just selected.
        assertTrue(looping.getCurrentMedia().getView().isShown());
    }

    @Test
    public void aLocationFixInsideItsFenceBringsAGeoAwareLayoutIn() throws Exception {
        // A GeoJSON polygon, entity-escaped for an XML attribute, spanning longitudes -0.2 to 0
        // and latitudes 51.4 to 51.6.
        String fence = "{&quot;type&quot;:&quot;Polygon&quot;,&quot;coordinates&quot;:[[[-0.2,51.4],[0,51.4],[0,51.6],[-0.2,51.6],[-0.2,51.4]]]}";
        DisplayManager displayManager = play(Library.layout(1, 7) + "<layout file=\"5\" priority=\"0\" scheduleid=\"8\" isGeoAware=\"1\""
                + " geoLocation=\"" + fence + "\"" + Library.DUE + "/>", "1.xlf", "5.xlf=1.xlf", "circle.png");
        // Before any fix, only layout 1 is in the schedules and the geo-aware layout 5 is left
        // out.
        assertEquals(Arrays.asList(1), ids(displayManager.layoutManager.schedules));

        // A fix at latitude 51.5, longitude -0.1 lies inside the polygon; it has 10 m accuracy and
        // the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(1);
        // One second after the fix, layout 5 has joined the schedules after layout 1.
        assertEquals(Arrays.asList(1, 5), ids(displayManager.layoutManager.schedules));
    }

    private static List<Integer> ids(List<LayoutSchedule> items) {
        List<Integer> ids = new ArrayList<>();
        for (LayoutSchedule item : items)
            ids.add(item.layoutId);
        return ids;
    }

    @Test
    public void theSplashScreenShowsWhenNothingIsScheduled() throws Exception {
        // An empty schedule string, so nothing is scheduled.
        DisplayManager displayManager = play("");

        Layout splash = displayManager.layoutManager.currentLayout;
        // The splash runs as layout id 0.
        assertEquals(0, splash.layoutId);
        assertTrue(splash.isRunning());
    }

    @Test
    public void anOverlayRunsOnTopOfTheScheduledLayout() throws Exception {
        // Layout 5 is scheduled inside an overlays block, alongside the normal entry for layout 1.
        DisplayManager displayManager = play(Library.layout(1, 7)
                        + "<overlays><overlay file=\"5\" priority=\"0\" scheduleid=\"9\"" + Library.DUE + "/></overlays>",
                "1.xlf", "5.xlf=1.xlf", "circle.png");

        assertEquals(1, displayManager.layoutManager.currentLayout.layoutId);
        assertEquals(1, displayManager.overlayLayouts.size());
        Layout overlay = displayManager.overlayLayouts.get(0);
        assertEquals(5, overlay.layoutId);
        assertTrue(overlay.isRunning());
        // the overlay's widget is above the layout's
        SceneView scene = displayManager.scene;
        // Compares child indexes in the scene container, where a later child is drawn above an
        // earlier one.
        assertTrue(scene.container.indexOfChild(overlay.regions.get(0).getCurrentMedia().getView())
                > scene.container.indexOfChild(displayManager.layoutManager.currentLayout.regions.get(0).getCurrentMedia().getView()));
    }

    @Test
    public void aWebhookTriggerThroughTheWebServerRunsItsAction() throws Exception {
        // The action maps trigger code "go" to navLayout, aimed at the layout whose code is L5.
        DisplayManager displayManager = play(Library.layout(1, 7) + "<actions><action scheduleid=\"9\" priority=\"1\""
                        + " actionType=\"navLayout\" triggerCode=\"go\" layoutCode=\"L5\" commandCode=\"\"" + Library.DUE + "/></actions>",
                "1.xlf", "5.xlf=1.xlf", "circle.png");
        // the layout codes come with the CMS's list of required files
        FileManager.getInstance(context).layoutIdsByCode.put("L5", 5);

        // The port is read from the running web server, and the POST body below names the trigger.
        HttpURLConnection trigger = (HttpURLConnection) new URL("http://127.0.0.1:" + displayManager.webServer.getListeningPort() + "/trigger").openConnection();
        trigger.setRequestMethod("POST");
        trigger.setDoOutput(true);
        trigger.setRequestProperty("Content-Type", "application/json");
        trigger.getOutputStream().write("{\"trigger\":\"go\"}".getBytes(StandardCharsets.UTF_8));
        // 204 means the trigger was accepted with no content returned.
        assertEquals(204, trigger.getResponseCode());

        idle(2);
        // Two seconds let the action's layout change run on the looper.
        assertEquals(5, displayManager.layoutManager.currentLayout.layoutId);
    }

    @Test
    public void aScreenShotTheCmsAsksForIsSentToIt() throws Exception {
        // Copies the server content to a temporary folder so settings.xml can be edited without
        // changing stubs/cms-content.
        content = Files.createTempDirectory("cms-content").toFile();
        for (File file : new File("stubs/cms-content").listFiles())
            Files.copy(file.toPath(), new File(content, file.getName()).toPath());
        // Registers block statistics for the files directory with ShadowStatFs, so StatFs queries
        // on it return these values.
        ShadowStatFs.registerStats(context.getFilesDir(), 10000, 10000, 10000);
        play(Library.layout(1, 7), "1.xlf", "circle.png");
        // With the request flag still 0, this cycle sends no screenshot.
        Library.runCycle(new Intent(context, XmdsService.class));
        assertTrue(cms.calls("submitScreenshot").isEmpty());

        // the display's settings ask for one
        Path settings = new File(content, "settings.xml").toPath();
        // Turns screenShotRequested from 0 to 1 by a plain text replace in the served
        // settings.xml.
        Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8)
                .replace("checkbox\">0</screenShotRequested", "checkbox\">1</screenShotRequested").getBytes(StandardCharsets.UTF_8));
        // The next cycle sees the request and submits exactly one screenshot.
        Library.runCycle(new Intent(context, XmdsService.class));
        assertEquals(1, cms.calls("submitScreenshot").size());

        // the CMS has it and clears the request
        Library.runCycle(new Intent(context, XmdsService.class));
        // Still one, so the third cycle did not submit again.
        assertEquals(1, cms.calls("submitScreenshot").size());
    }
}
