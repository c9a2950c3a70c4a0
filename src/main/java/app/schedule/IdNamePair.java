package app.schedule;

/**
 * Immutable percent and position pair; the position is stored unchecked and may be null.
 */
public final class IdNamePair {
    public final int percent;
    public final String position;

    public IdNamePair(int percent, String position) {
        this.percent = percent;
        this.position = position;
    }
}
