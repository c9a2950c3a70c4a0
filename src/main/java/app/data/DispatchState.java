package app.data;

import android.content.Context;
import android.database.DatabaseUtils;

import org.joda.time.LocalDateTime;

/**
 * The log backlog: lines waiting in the database, and when logs last went to the CMS.
 */
public final class DispatchState {
    public static LocalDateTime lastDispatch;

    public static long getCount(Context context) {
        return DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log");
    }

    public static LocalDateTime getLastSent() {
        return lastDispatch == null ? new LocalDateTime(0) : lastDispatch;
    }
}
