package app.schedule;

/**
 * Same data as IdNamePair, but the constructor takes the trigger before the id.
 */
public final class NameIdPair {
    public final String trigger;
    public final int id;

    public NameIdPair(String trigger, int id) {
        this.trigger = trigger;
        this.id = id;
    }
}
