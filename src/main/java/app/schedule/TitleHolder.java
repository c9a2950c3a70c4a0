/*
 * Wraps a single String title, stored as given and possibly null.
 */
package app.schedule;

public final class TitleHolder {
    public final String title;

    public TitleHolder(String title) {
        this.title = title;
    }
}
