/*
 * Tracks a requested layout change, tagged with a random UUID and its local creation time, and
 * decides when it counts as serviced. With zero delay, callers must raise count for the change to
 * be serviced. Otherwise the delay is read as seconds after creation.
 */
package app.schedule;

import java.util.UUID;

import org.joda.time.LocalDateTime;

import timber.log.Timber;

public final class LayoutChange {
    public boolean serviced = false;
    public final String uuid;
    public final String layoutName;
    public final int scheduleId;
    public final LocalDateTime createdAt;
    public final int delay;
    public boolean active;
    public int count;

    /**
     * count starts at 0, so a zero-delay change is not serviced until a caller increments it.
     */
    public LayoutChange(String layoutName, int scheduleId, int delay, boolean active) {
        this.scheduleId = scheduleId;
        this.delay = delay;
        this.active = active;
        this.layoutName = layoutName;
        this.uuid = UUID.randomUUID().toString();
        this.createdAt = new LocalDateTime();
    }

    // Without a delay the change counts as serviced once count is positive; otherwise compares against createdAt shifted by the delay
    public final boolean isServiced() {
        if (delay == 0) {
            return count > 0;
        } else {
            try {
                LocalDateTime now = new LocalDateTime();
                // Example: created at 10:00:00 with delay 30 gives due 10:00:30; isAfter is
                // strict, so exactly 10:00:30 still returns false.
                LocalDateTime dueTime = createdAt.plusSeconds(delay);
                Timber.tag("LayoutChangeAction").d("Comparing %s with %s", dueTime.toString(), now.toString());
                return now.isAfter(dueTime);
            } catch (Exception e) {
                Timber.tag("LayoutChangeAction").e("Unable to calculate isServiced, e: %s", e.getMessage());
                // A failed comparison is logged and counted as serviced rather than left pending.
                return true;
            }
        }
    }
}
