package app.schedule;

/**
 * Immutable id and name pair; the name is stored unchecked and may be null.
 */
public final class IdNamePair {
    public final int id;
    public final String name;

    public IdNamePair(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
