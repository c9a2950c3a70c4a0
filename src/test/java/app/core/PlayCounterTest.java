package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.schedule.SessionState;
import de.greenrobot.event.EventBus;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class PlayCounterTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void post(String name, boolean enabled, int layoutId, String mediaId, String... tags) {
        SessionState state = new SessionState(name, enabled);
        state.index = 5;
        state.count = layoutId;
        state.label = mediaId;
        for (String tag : tags) state.log.add(tag);
        EventBus.getDefault().post(state);
    }

    @Test
    public void layoutAndWidgetPlaysAreWrittenAsProofOfPlay() {
        new PlayCounter(context);

        post("layout_start", true, 1, null);
        post("widget_start", true, 1, "101");
        post("widget_end", true, 1, "101", "campaign");
        post("layout_end", true, 1, null);
        // a layout with stats off leaves no row
        post("layout_start", false, 2, null);
        post("layout_end", false, 2, null);

        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT type, scheduleid, layoutid, mediaid, engagements, fromdt, todt FROM stat ORDER BY _id", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("media", cursor.getString(0));
            assertEquals(5, cursor.getInt(1));
            assertEquals(1, cursor.getInt(2));
            assertEquals("101", cursor.getString(3));
            assertTrue(cursor.getString(4).contains("\"tag\":\"campaign\""));
            assertTrue(cursor.getString(5).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

            assertTrue(cursor.moveToNext());
            assertEquals("layout", cursor.getString(0));
            assertEquals(5, cursor.getInt(1));
            assertEquals(1, cursor.getInt(2));
            assertNull(cursor.getString(3));
            assertFalse(cursor.moveToNext());
        }
    }
}
