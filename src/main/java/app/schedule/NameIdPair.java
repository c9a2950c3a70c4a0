package app.schedule;

/**
 * A web hook trigger and an id; the constructor takes the trigger first.
 */
public final class NameIdPair {
    public final String trigger;
    public final int id;

    public NameIdPair(String trigger, int id) {
        this.trigger = trigger;
        this.id = id;
    }
}
