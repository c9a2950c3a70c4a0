/*
 * Wraps a single String tag, stored as given and possibly null.
 */
package app.schedule;

public final class TagHolder {
    public final String tag;

    public TagHolder(String tag) {
        this.tag = tag;
    }
}
