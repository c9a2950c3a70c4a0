/*
 * Wraps a single int schedule id with no range check.
 */
package app.schedule;

public final class ScheduleId {
    public final int id;

    public ScheduleId(int id) {
        this.id = id;
    }
}
