package app.core;

import android.content.Context;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

import app.data.StatRecord;

/**
 * Play counter keyed by id. Counts are cleared when the date rolls over.
 */
public final class PlayCounter {
    public static final Object lock = new Object();
    public final Context context;
    public final HashMap<String, StatRecord> layoutCounts = new HashMap<>();
    /**
     * Counts keyed by trackable id; cleared whenever the date check at the start of getPlayCount
     * passes.
     */
    public final HashMap<Integer, Integer> counts;

    public PlayCounter(Context context) {
        this.context = context;
        this.counts = new HashMap<>();
        this.resetDate = new LocalDateTime();
    }

    public LocalDateTime resetDate;

    public final int getPlayCount(int trackableId) {
        // clear counts if we've just rolled over date/time
        if (this.resetDate.g(new LocalDateTime().L())) {
            counts.clear();
        }

        // nothing recorded yet
        if (!counts.containsKey(trackableId)) {
            return 0;
        }

        // A key mapped to null throws on unboxing, which is caught and read as 0.
        try {
            return counts.get(trackableId);
        } catch (NullPointerException e) {
            return 0;
        }
    }
}
