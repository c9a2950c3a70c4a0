package app.schedule;

import app.core.LayoutSchedule;

/**
 * The constructor takes id, item and name in field order and checks none of them.
 */
public final class ScheduleEntry {
    public final int id;
    public final LayoutSchedule item;
    public final String name;

    public ScheduleEntry(int id, LayoutSchedule item, String name) {
        this.id = id;
        this.item = item;
        this.name = name;
    }
}
