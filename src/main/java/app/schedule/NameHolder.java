/*
 * Wraps a single String name, stored as given and possibly null.
 */
package app.schedule;

public final class NameHolder {
    public final String name;

    public NameHolder(String name) {
        this.name = name;
    }
}
