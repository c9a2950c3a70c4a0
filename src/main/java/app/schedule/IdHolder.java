/*
 * Wraps a single int id, stored without any range check.
 */
package app.schedule;

public final class IdHolder {
    public final int id;

    public IdHolder(int id) {
        this.id = id;
    }
}
