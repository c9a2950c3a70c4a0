/*
 * Describes one schedulable layout entry: what to show (type, layout id, file), when (dates,
 * priority, share of voice, plays) and where (geo fence). Two factories build default entries that
 * run from midnight today to midnight a year later. getDuration resolves the play length and
 * caches it, and checkLocation matches the device position against the geo fence. getKey gives the
 * identity that equals and hashCode rely on.
 */
package app.core;

import android.content.Context;

import com.cocoahero.android.geojson.Point;

import java.util.ArrayList;
import java.util.Hashtable;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

import util.Assert;

public final class LayoutSchedule {
    public String type = null;
    public int layoutId, scheduleId;
    public String fileName = null;
    public ArrayList<String> dependents = null;
    public int version = 0;
    public int shareOfVoice = 0;
    public int durationSeconds = 0;
    /**
     * The tag goes after the underscore at the end of the key.
     */
    public String tag = "0";
    public boolean isSyncEvent = false;
    public LocalDateTime fromDate, toDate;
    public String geoFence = "";
    public Point location;
    /**
     * Starts true and keeps the last geo fence result, which is reused while the device has not
     * moved.
     */
    public boolean isLocationMatch = true;
    public boolean isAdspaceExchange = false;
    public boolean isCyclePlayback = false;
    public String groupKey = "";
    public boolean isDuringSchedule;
    public boolean isFixedDuration;
    public boolean isVisible;
    public int priority;
    public boolean requiresLocation;
    public int playCount = 0;
    public final ArrayList<LayoutSchedule> children = new ArrayList<>();
    public int maxPlaysPerHour = 0;
    public final ArrayList<Criteria> criteria = new ArrayList<>();
    public String cacheKey = null;
    public boolean isOverlay;
    public boolean isValid = false;
    public int retryCount = 0;

    /**
     * Builds a valid entry for a layout id with file <id>.xlf, so 12 gives 12.xlf. The entry has a
     * 10-second duration and schedule id 0.
     */
    public static LayoutSchedule forLayout(int layoutId) {
        LayoutSchedule schedule = new LayoutSchedule();
        schedule.type = "layout";
        schedule.layoutId = layoutId;
        schedule.scheduleId = 0;
        schedule.fileName = layoutId + ".xlf";
        schedule.isFixedDuration = false;
        schedule.isOverlay = false;
        schedule.priority = 0;
        schedule.isDuringSchedule = true;
        schedule.isVisible = true;
        schedule.durationSeconds = 10;
        // The dates run from midnight today to midnight on the same day a year later.
        schedule.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
        schedule.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
        schedule.isValid = true;
        return schedule;
    }

    /**
     * Uses the same defaults as forLayout, but with type splash and layout 0. Built on the same
     * day, its key differs from forLayout(0) only by type.
     */
    public static LayoutSchedule createSplash() {
        LayoutSchedule schedule = new LayoutSchedule();
        schedule.type = "splash";
        schedule.layoutId = 0;
        schedule.scheduleId = 0;
        schedule.fileName = "0.xlf";
        schedule.isFixedDuration = false;
        schedule.isOverlay = false;
        schedule.priority = 0;
        schedule.isDuringSchedule = true;
        schedule.isVisible = true;
        schedule.durationSeconds = 10;
        schedule.fromDate = new LocalDateTime().withTime(0, 0, 0, 0);
        schedule.toDate = new LocalDateTime().withTime(0, 0, 0, 0).plusYears(1);
        schedule.isValid = true;
        return schedule;
    }

    /**
     * A positive durationSeconds is returned as is. Otherwise the layout's entry in FileManager's
     * layoutDurations is used, or 60 seconds when that entry is missing or not positive. The
     * result is written back to durationSeconds, so later calls skip the lookup.
     */
    public int getDuration(Context context) {
        if (durationSeconds > 0) {
            return durationSeconds;
        }
        Hashtable<Integer, Integer> durations = FileManager.getInstance(context).layoutDurations;
        int duration;
        // layouts without a known duration (or one stored as 0 s) fall back to 60 seconds
        try {
            if (durations.containsKey(layoutId) && durations.get(layoutId) > 0) {
                duration = durations.get(layoutId).intValue();
            } else {
                duration = 60;
            }
        } catch (NullPointerException e) {
            duration = 60;
        }
        durationSeconds = duration;
        return durationSeconds;
    }

    /**
     * Schedules without requiresLocation always pass; others fail until LocationTracker has a
     * location. The geo fence is tested again only when the current point differs from the one
     * last checked, so a stationary device reuses isLocationMatch.
     */
    public boolean checkLocation() throws JSONException {
        if (!requiresLocation) {
            return true;
        }
        if (!LocationTracker.locationUpdated) {
            return false;
        }
        Point current = new Point(LocationTracker.scheduleLocation.getLatitude(),
                LocationTracker.scheduleLocation.getLongitude(),
                LocationTracker.scheduleLocation.getAltitude());
        if (location == null || !location.equals(current)) {
            isLocationMatch = Assert.isInsideGeoFence(current, geoFence);
            location = current;
        }
        return isLocationMatch;
    }

    public boolean hasShareOfVoice() {
        return shareOfVoice > 0;
    }

    public boolean isValid() {
        return isValid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LayoutSchedule)) return false;
        LayoutSchedule other = (LayoutSchedule) obj;
        // Identity is the cached key, so two entries built from the same fields are equal even
        // when they are different objects.
        return other.getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Built on first call and cached, so changing the fields afterwards does not change the key.
     * The version is appended only when isOverlay is set.
     */
    public String getKey() {
        if (cacheKey == null) {
            cacheKey = scheduleId + type + layoutId + isDuringSchedule + fromDate + toDate + shareOfVoice + "_" + tag;
            if (isOverlay) {
                cacheKey = cacheKey + "_" + version;
            }
        }
        return cacheKey;
    }
}
