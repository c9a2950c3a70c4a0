/*
 * Wraps one Action reference, stored as given and possibly null.
 */
package app.schedule;

import app.dataconnector.Action;

public final class ItemRef {
    public final Action item;

    public ItemRef(Action item) {
        this.item = item;
    }
}
