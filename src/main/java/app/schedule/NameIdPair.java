package app.schedule;

/**
 * Same data as IdNamePair, but the constructor takes name before id.
 */
public final class NameIdPair {
    public final String name;
    public final int id;

    public NameIdPair(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
