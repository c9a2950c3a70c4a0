package app.schedule;

/**
 * A sync follower was told by its lead to move a region to a sequence at the given tick.
 */
public final class StartSequenceEvent {
    public final int scheduleId;
    public final int sequence;
    public final String region;
    public final long tick;
    public final long videoPauseTick;

    public StartSequenceEvent(int scheduleId, int sequence, String region, long tick, long videoPauseTick) {
        this.scheduleId = scheduleId;
        this.sequence = sequence;
        this.region = region;
        this.tick = tick;
        this.videoPauseTick = videoPauseTick;
    }
}
