package app.schedule;

/**
 * Wraps a single path string, stored as given and possibly null.
 */
public final class LabelHolder {
    public final String path;

    public LabelHolder(String path) {
        this.path = path;
    }
}
