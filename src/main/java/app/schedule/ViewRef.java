package app.schedule;

import app.core.Layout2;

/**
 * Wraps one Layout2 reference, stored as given and possibly null.
 */
public final class ViewRef {
    public final Layout2 layout;

    public ViewRef(Layout2 layout) {
        this.layout = layout;
    }
}
