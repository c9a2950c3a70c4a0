package app.schedule;

/**
 * Pairs a schedule id with a long tick, both stored unchecked.
 */
public final class TickedId {
    public final int scheduleId;
    public final long tick;

    public TickedId(int scheduleId, long tick) {
        this.scheduleId = scheduleId;
        this.tick = tick;
    }
}
