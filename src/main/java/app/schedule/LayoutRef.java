package app.schedule;

import app.core.Layout;

/**
 * Wraps one Layout reference, stored as given and possibly null.
 */
public final class LayoutRef {
    public final Layout layout;

    public LayoutRef(Layout layout) {
        this.layout = layout;
    }
}
