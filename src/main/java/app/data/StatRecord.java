/*
 * Holds one proof-of-play record; the short constructors fix the type to layout, media or event
 * and blank the fields that type does not use.
 */
package app.data;

import android.content.Context;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * A proof-of-play record: a layout, a media item in a layout, or an event tag.
 */
public final class StatRecord {
    public final Context context;
    public final String type;
    public final int scheduleId;
    public final int layoutId;
    public final String mediaId;
    public final String tag;
    /**
     * Starts empty; no constructor adds engagements.
     */
    public final ArrayList<Engagement> engagements = new ArrayList<>();
    /**
     * No constructor sets start, end, count or duration.
     */
    public LocalDateTime start;
    public LocalDateTime end;
    public int count;
    public int duration;

    public StatRecord(Context context, int scheduleId, int layoutId) {
        this(context, "layout", scheduleId, layoutId, "", "");
    }

    public StatRecord(Context context, int scheduleId, int layoutId, String mediaId) {
        this(context, "media", scheduleId, layoutId, mediaId, "");
    }

    public StatRecord(Context context, String tag) {
        // An event carries no schedule or layout, so both ids are 0 and the media id is empty.
        this(context, "event", 0, 0, "", tag);
    }

    public StatRecord(Context context, String type, int scheduleId, int layoutId, String mediaId, String tag) {
        this.context = context;
        this.type = type;
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.mediaId = mediaId;
        this.tag = tag;
    }
}
