/*
 * Checks that playback is recorded as stat rows and sent to the CMS with reported faults. The
 * first test seeds a library into a StandInServer and runs the Player activity on Robolectric's
 * main looper so layout 1 plays. It then reports a fault, runs one XMDS service cycle and reads
 * what the server recorded for submitStats and reportFaults. The second test inserts stat rows
 * straight into the database and dispatches them with hourly aggregation. The third builds a
 * PlayCounter and posts SessionState events on the default EventBus, then reads back the stat
 * table.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.schedule.SessionState;
import app.settings.CmsRegistrar;
import app.settings.Configuration;
import app.settings.StatsDispatchTask;
import de.greenrobot.event.EventBus;
import log.FaultManager;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.XmdsService;

@RunWith(RobolectricTestRunner.class)
public class PlayCounterTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void whatPlayedAndTheFaultsAreSentToTheCms() throws Exception {
        StandInServer cms = StandInServer.start(0, new File("stubs/cms-content"));
        try {
            Library.seed(context, cms, Library.layout(1, 7) + Library.layout(5, 8), "1.xlf", "5.xlf=1.xlf", "circle.png");
            Robolectric.buildActivity(Player.class).setup();
            // layout 1 shows its image for 10 s, then layout 5 follows
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            // The fault is reported after playback and before the service cycle, so that cycle is
            // the one that must carry it to reportFaults.
            FaultManager.report("clip.webm", 2001, 300, "Unsupported Video");

            // One service cycle does both submissions, so the assertions below read the latest
            // call of each kind that the server recorded.
            Library.runCycle(new Intent(context, XmdsService.class));

            String stats = cms.last("submitStats").get("statXml");
            // (?s) lets . cross line breaks, so the stat may sit anywhere in multi-line XML, and
            // [^>]* skips other attributes without leaving the element; a layout stat has an empty
            // mediaid and tag.
            assertTrue(stats, stats.matches("(?s).*<stat type=\"layout\"[^>]* layoutid=\"1\" scheduleid=\"7\" mediaid=\"\" tag=\"\".*"));
            // The media stat comes from the image shown in layout 1 during the 12 seconds of play,
            // under the same schedule 7.
            assertTrue(stats, stats.matches("(?s).*<stat type=\"media\"[^>]* layoutid=\"1\" scheduleid=\"7\" mediaid=\"101\" tag=\"\".*"));
            assertTrue(cms.last("reportFaults").get("fault").contains("Unsupported Video"));
        } finally {
            cms.stop();
        }
    }

    @Test
    public void hourlyStatsKeepTheLayoutsOfOneScheduleApartAndSendTagsAsText() throws Exception {
        StandInServer cms = StandInServer.start(0, new File("stubs/cms-content"));
        try {
            Library.seed(context, cms, "");
            // Settings are loaded and the display registered before any stats are queued, so the
            // dispatch below has a configured CMS to send to.
            Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
            new CmsRegistrar(context).register();
            // All three rows fall in the same hour (10:00:00 to 10:00:10), so hourly aggregation
            // would merge them if it grouped by schedule alone.
            Configuration.aggregationLevel = "Hourly";
            // two layouts of schedule 7, and an event whose tag has a markup character
            for (int layoutId : new int[]{1, 5, 0}) {
                ContentValues stat = new ContentValues();
                // Layout id 0 marks the third pass as an event row rather than a layout row; all
                // three rows share schedule 7 and the tag "news & weather".
                stat.put("type", layoutId == 0 ? "event" : "layout");
                stat.put("fromdt", "2000-01-01 10:00:00");
                stat.put("todt", "2000-01-01 10:00:10");
                stat.put("layoutid", layoutId);
                stat.put("scheduleid", 7);
                stat.put("tag", "news & weather");
                DatabaseHelper.getInstance(context).getDatabase().insert("stat", null, stat);
            }

            new StatsDispatchTask(context).run();

            String stats = cms.last("submitStats").get("statXml");
            // Both layout ids must still appear under schedule 7, showing that aggregation keeps
            // the two layouts apart.
            assertTrue(stats, stats.contains(" layoutid=\"1\" scheduleid=\"7\"") && stats.contains(" layoutid=\"5\" scheduleid=\"7\""));
            // The & in the tag has to come out as &amp; for the attribute to be valid XML text.
            assertTrue(stats, stats.contains(" tag=\"news &amp; weather\""));
        } finally {
            cms.stop();
        }
    }

    /**
     * Builds a SessionState for schedule 5 with the given name, enabled flag, layout, media and
     * tags, and posts it on the default EventBus so any registered subscriber receives it
     * synchronously from the test's point of view.
     */
    private static void post(String name, boolean enabled, int layoutId, String mediaId, String... tags) {
        SessionState state = new SessionState(name, enabled);
        state.scheduleId = 5;
        state.layoutId = layoutId;
        state.mediaId = mediaId;
        for (String tag : tags) state.tags.add(tag);
        EventBus.getDefault().post(state);
    }

    @Test
    public void aWidgetsStatTagsBecomeEngagementsAndALayoutWithStatsOffLeavesNoRow() {
        // The instance is not kept; the test relies only on its construction making it receive the
        // events posted below.
        new PlayCounter(context);

        // A widget start and end pair with the flag on; only the end carries the tag "campaign".
        post("widget_start", true, 1, "101");
        post("widget_end", true, 1, "101", "campaign");
        // A layout start and end pair with the flag off, which must leave no row.
        post("layout_start", false, 2, null);
        post("layout_end", false, 2, null);

        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT type, mediaid, engagements FROM stat ORDER BY _id", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("media", cursor.getString(0));
            assertEquals("101", cursor.getString(1));
            // The widget's tag is stored as JSON inside the engagements column of the media row.
            assertTrue(cursor.getString(2).contains("\"tag\":\"campaign\""));
            // No second row exists, so the layout with stats off wrote nothing.
            assertFalse(cursor.moveToNext());
        }
    }
}
