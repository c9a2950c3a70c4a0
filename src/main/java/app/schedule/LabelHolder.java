package app.schedule;

/**
 * Wraps a single label string, stored as given and possibly null.
 */
public final class LabelHolder {
    public final String label;

    public LabelHolder(String label) {
        this.label = label;
    }
}
