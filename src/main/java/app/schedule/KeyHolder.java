/*
 * Wraps a single String key, stored as given and possibly null.
 */
package app.schedule;

public final class KeyHolder {
    public final String key;

    public KeyHolder(String key) {
        this.key = key;
    }
}
