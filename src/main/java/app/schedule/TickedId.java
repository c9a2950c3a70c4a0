package app.schedule;

/**
 * Pairs an int id with a long tick, both stored unchecked.
 */
public final class TickedId {
    public final int id;
    public final long tick;

    public TickedId(int id, long tick) {
        this.id = id;
        this.tick = tick;
    }
}
