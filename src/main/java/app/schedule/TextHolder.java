/*
 * Wraps a single String text, stored as given and possibly null.
 */
package app.schedule;

public final class TextHolder {
    public final String text;

    public TextHolder(String text) {
        this.text = text;
    }
}
