package app.schedule;

import app.core.Layout2;

/**
 * Wraps one Layout2 reference, stored as given and possibly null.
 */
public final class LayoutRef {
    public final Layout2 layout;

    public LayoutRef(Layout2 layout) {
        this.layout = layout;
    }
}
