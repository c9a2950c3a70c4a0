package app.schedule;

import app.core.Layout;

/**
 * Wraps one Layout reference, stored as given and possibly null.
 */
public final class ViewRef {
    public final Layout layout;

    public ViewRef(Layout layout) {
        this.layout = layout;
    }
}
