package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.joda.time.LocalDateTime;

/**
 * The proof-of-play backlog: records waiting in the database, how many they make once
 * aggregated, and when stats last went to the CMS.
 */
public final class StatsBacklog {
    public static LocalDateTime lastSent;

    public static long getCount(Context context) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "stat");
    }

    public static int getAggregatedCount(Context context) {
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT DISTINCT type, scheduleid, layoutid, mediaid, tag FROM stat", null)) {
            return cursor.getCount();
        }
    }

    public static LocalDateTime getLastSent() {
        return lastSent == null ? new LocalDateTime(0) : lastSent;
    }
}
