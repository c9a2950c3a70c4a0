/*
 * Robolectric tests of media widgets inside a Player activity. The first test plays a whole
 * one-region layout, number 9, from a StandInServer whose content is the LAYOUT string and
 * circle.png; setup copies both files into the files folder with a checksum entry. That test then
 * steps the main looper through the image's and the text's 5 s and checks the scene's views, the
 * stat table and the expiry event. The other tests build single widgets through the widget helper
 * and check isReady and what start does for shell commands, local video and audio.
 */
package xfa.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.FileManager;
import app.core.Layout;
import app.core.LayoutSchedule;
import app.core.PlayCounter;
import app.core.Region;
import app.core.SceneView;
import app.data.DatabaseHelper;
import app.schedule.ScheduleEntry;
import app.settings.Configuration;
import de.greenrobot.event.EventBus;
import log.FaultManager;
import standin.StandInServer;
import support.Reset;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.workaround.SelfRecyclingImageView;

@RunWith(RobolectricTestRunner.class)
public class MediaWidgetTest extends Reset {
    /** One region at left 200, top 100: an image for 5 s, then a text widget (HTML from the CMS) for 5 s. */
    private static final String LAYOUT = "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\" background=\"\">"
            + "<region id=\"91\" width=\"960\" height=\"540\" top=\"100\" left=\"200\" zindex=\"1\"><options><loop>0</loop></options>"
            + "<media id=\"901\" type=\"image\" render=\"native\" duration=\"5\"><options><uri>circle.png</uri>"
            + "<scaleType>stretch</scaleType></options><raw/></media>"
            + "<media id=\"902\" type=\"text\" render=\"html\" duration=\"5\"><options><effect>none</effect></options>"
            + "<raw><text><![CDATA[<p>Region text</p>]]></text></raw></media></region></layout>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built without create(), so no lifecycle step runs; it serves as the Context of the scene and
     * as the player of each widget.
     */
    private final Player player = Robolectric.buildActivity(Player.class).get();
    private StandInServer cms;

    @Before
    public void cmsAndLibrary() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        Files.write(new File(content, "9.xlf").toPath(), LAYOUT.getBytes(StandardCharsets.UTF_8));
        Files.copy(new File("stubs/cms-content/circle.png").toPath(), new File(content, "circle.png").toPath());
        cms = StandInServer.start(0, content);
        Configuration.serverUrl = cms.address() + "/xmds.php";
        Configuration.serverKey = cms.serverKey;
        Configuration.hardwareKey = "media-test";
        app.player.soap.XmdsClientFactory.getXmds(context).registerDisplay(Configuration.hardwareKey, 1920, "15", "", "", "");
        // Each file is copied into the files folder and given a checksum entry, the same two steps
        // the audio test takes for tune.mp3.
        for (String name : new String[]{"9.xlf", "circle.png"}) {
            Files.copy(new File(content, name).toPath(), new File(context.getFilesDir(), name).toPath());
            FileManager.getInstance(context).putChecksum(name, "stored");
        }
    }

    @After
    public void stopCms() {
        cms.stop();
    }

    private ArrayList<View> scene(SceneView scene) {
        ArrayList<View> views = new ArrayList<>();
        // Counts the views through scene.getChildCount() but reads each one from scene.container.
        for (int i = 0; i < scene.getChildCount(); i++) views.add(scene.container.getChildAt(i));
        return views;
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A row appears when a media item's record closes: 901's after the image ends, 902's only
     * after the layout is stopped.
     */
    private int statRows(String mediaId) {
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT COUNT(*) FROM stat WHERE layoutid = 9 AND mediaid = ?", new String[]{mediaId})) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void regionPlaysAnImageThenATextWidgetForTheirDurations() throws Exception {
        new PlayCounter(context);
        SceneView scene = new SceneView(new FrameLayout(player));
        Layout layout = new Layout(player, new Region(0, 0, 1920, 1080), LayoutSchedule.forLayout(9), scene);
        layout.constructFromFile();
        layout.start();

        // the image is decoded on its own thread, then shown
        for (int i = 0; i < 100 && scene(scene).stream().noneMatch(v -> v instanceof SelfRecyclingImageView); i++) {
            Thread.sleep(50);
            idle(10);
        }
        View image = scene(scene).stream().filter(v -> v instanceof SelfRecyclingImageView).findFirst().get();
        AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) image.getLayoutParams();
        assertEquals(Arrays.asList(200, 100, 960, 540), Arrays.asList(at.x, at.y, at.width, at.height));
        assertEquals(0, statRows("901"));

        // its 5 s end it: the text widget's page (fetched from the CMS, served locally) takes its place
        idle(5100);
        assertFalse(scene(scene).contains(image));
        WebView text = (WebView) scene(scene).stream().filter(v -> v instanceof WebView).findFirst().get();
        // loaded ahead as hidden, told it shows once started
        assertEquals("http://localhost:9696/9_91_902.html?width=960&visible=0", shadowOf(text).getLastLoadedUrl());
        assertEquals("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", shadowOf(text).getLastEvaluatedJavascript());
        at = (AbsoluteLayout.LayoutParams) text.getLayoutParams();
        assertEquals(Arrays.asList(200, 100), Arrays.asList(at.x, at.y));
        assertTrue(new File(context.getFilesDir(), "9_91_902.html").exists());
        assertEquals(1, statRows("901"));

        // the text's 5 s end the layout (its one region is done); stopping it closes the text's record
        ExpiryListener expiry = new ExpiryListener();
        EventBus.getDefault().register(expiry);
        idle(5100);
        assertEquals(1, expiry.expired);
        assertEquals(0, statRows("902"));
        // The text's record is still open at expiry; it is counted only after the stop and a
        // further second of looper time.
        layout.stop(false);
        idle(1000);
        assertEquals(1, statRows("902"));
    }

    public static class ExpiryListener {
        int expired;

        public void onEvent(ScheduleEntry event) {
            expired++;
        }
    }

    /**
     * Each widget is native-rendered, holds the Player and a single option, and has markReady
     * called before any test reads isReady.
     */
    private MediaWidget widget(String type, String option, String value) throws Exception {
        MediaWidget widget = MediaWidget.create("native", type);
        widget.player = player;
        widget.params = new MediaOptions();
        widget.params.setOption(option, value);
        widget.markReady();
        return widget;
    }

    private MediaWidget shellCommand(String option, String value) throws Exception {
        return widget("shellcommand", option, value);
    }

    @Test
    public void shellCommandWidgetRunsItsCommandWhenStarted() throws Exception {
        // device owner: the shell runs without root
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context, DeviceAdmin.class));
        // The widget finds the command by its code, greet, given as the commandCode option; with
        // createAlertOn set to always, the test expects a Command log row that holds the echo's
        // output.
        Command command = new Command();
        command.code = "greet";
        command.commandString = "echo hello widget";
        command.createAlertOn = "always";
        Configuration.commands = new ArrayList<>(Arrays.asList(command));

        MediaWidget widget = shellCommand("commandCode", "greet");
        assertTrue(widget.isReady());
        widget.start(0);

        String alert = null;
        // The command's result reaches the log asynchronously, so the log table is polled for up
        // to 100 rounds of 50 ms.
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(50);
            try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                    "SELECT message FROM log WHERE event_type = ?", new String[]{"Command"})) {
                alert = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
        assertEquals("Success: [hello widget]", alert);
    }

    @Test
    public void shellCommandTextNeedsASystemAppWithRoot() throws Exception {
        assertFalse(shellCommand("globalCommand", "echo%20hi").isReady());
        assertTrue(shellCommand("globalCommand", "http%7Chttp%3A%2F%2F127.0.0.1%2Fon").isReady());
    }

    @Test
    public void localVideoWithAStrayPercentInItsUriIsNotReady() throws Exception {
        for (String engine : new String[]{"default", "android"}) {
            Configuration.videoEngine = engine;
            // The trailing % is not followed by two hex digits, so the URI cannot be
            // percent-decoded; this holds for both engine settings.
            assertFalse(widget("localvideo", "uri", "rtsp://camera/stream?level=100%").isReady());
        }
    }

    @Test
    public void audioThatCannotBePreparedIsReportedAsAFault() throws Exception {
        File tune = new File(context.getFilesDir(), "tune.mp3");
        Files.write(tune.toPath(), "not audio".getBytes(StandardCharsets.UTF_8));
        FileManager.getInstance(context).putChecksum("tune.mp3", "stored");
        MediaWidget audio = widget("audio", "uri", "tune.mp3");
        assertTrue(audio.isReady());
        audio.start(0);
        assertTrue(FaultManager.isFaulty(Uri.fromFile(tune).toString()));
    }
}
