/*
 * An int id with a hasId flag: the one-argument constructor sets it, the two-argument one clears
 * it.
 */
package app.schedule;

public final class OptionalId {
    public final int id;
    public final boolean hasId;

    public OptionalId(int id, int unused) {
        this.id = id;
        this.hasId = false;
    }

    public OptionalId(int id) {
        this.id = id;
        this.hasId = true;
    }
}
