package app.schedule;

import app.core.LayoutSchedule;

/**
 * The constructor takes layoutId, item and description in field order and checks none of them.
 */
public final class ScheduleEntry {
    public final int layoutId;
    public final LayoutSchedule item;
    public final String description;

    public ScheduleEntry(int layoutId, LayoutSchedule item, String description) {
        this.layoutId = layoutId;
        this.item = item;
        this.description = description;
    }
}
