package app.core;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.google.gson.Gson;

import app.data.DatabaseHelper;
import app.data.Engagement;
import app.data.StatRecord;
import app.schedule.SessionState;
import app.settings.Configuration;
import de.greenrobot.event.EventBus;
import timber.log.Timber;
import status.StatusItem;

/**
 * Play counter keyed by id. Counts are cleared when the date rolls over.
 * It also keeps proof of play: each layout/widget start opens a StatRecord in openRecords and
 * the matching end writes it into the stat table. It listens on the bus from its creation.
 */
public final class PlayCounter {
    public static final Object lock = new Object();
    public final Context context;
    public final HashMap<String, StatRecord> openRecords = new HashMap<>();
    public final ArrayList<StatusItem> statusItems = new ArrayList<>();
    public final DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Counts keyed by trackable id; cleared whenever the date check at the start of getPlayCount
     * passes.
     */
    public final HashMap<Integer, Integer> counts;

    public PlayCounter(Context context) {
        this.context = context;
        this.counts = new HashMap<>();
        this.resetDate = new LocalDateTime();
        EventBus.getDefault().register(this);
    }

    public LocalDateTime resetDate;

    public final int getPlayCount(int trackableId) {
        // clear counts if we've just rolled over date/time
        if (this.resetDate.isBefore(new LocalDateTime().withMinuteOfHour(0))) {
            counts.clear();
            this.resetDate = new LocalDateTime();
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

    /**
     * SessionState from Layout (layout_start/layout_end) and MediaWidget (widget_start/widget_end).
     * A layout start counts one play of its schedule. An end closes the record its start opened
     * and stores it when stats are on and the sender enabled them (or gave stat tags).
     */
    public void onEvent(SessionState event) {
        boolean isLayout = event.name.startsWith("layout_");
        String key = (isLayout ? "L" : "W") + event.scheduleId + "_" + event.layoutId + "_" + event.mediaId;

        synchronized (lock) {
            if (event.name.endsWith("_start")) {
                if (isLayout) {
                    counts.put(event.scheduleId, getPlayCount(event.scheduleId) + 1);
                }
                StatRecord record = isLayout
                        ? new StatRecord(context, event.scheduleId, event.layoutId)
                        : new StatRecord(context, event.scheduleId, event.layoutId, event.mediaId);
                record.start = event.startedAt;
                openRecords.put(key, record);
                return;
            }

            StatRecord record = openRecords.remove(key);
            if (record == null || !Configuration.statsEnabled || (!event.statsEnabled && event.tags.isEmpty())) {
                return;
            }
            record.end = event.startedAt;
            record.duration = Seconds.secondsBetween(record.start, record.end).getSeconds();
            for (String tag : event.tags) {
                Engagement engagement = new Engagement();
                engagement.tag = tag;
                engagement.count = 1;
                engagement.duration = record.duration;
                record.engagements.add(engagement);
            }

            ContentValues values = new ContentValues();
            values.put("type", record.type);
            values.put("fromdt", record.start.toString(dateFormat));
            values.put("todt", record.end.toString(dateFormat));
            values.put("layoutid", record.layoutId);
            values.put("scheduleid", record.scheduleId);
            values.put("mediaid", record.mediaId);
            values.put("tag", record.tag);
            values.put("engagements", record.engagements.isEmpty() ? null : new Gson().toJson(record.engagements));
            try {
                DatabaseHelper.getInstance(context).getDatabase().insert("stat", null, values);
            } catch (Exception e) {
                Timber.tag("XFA:PlayCounter").e("onEvent: unable to record %s, e = %s", key, e.getMessage());
            }
        }
    }
}
