/*
 * Wraps one LayoutSchedule reference, stored as given and possibly null.
 */
package app.schedule;

import app.core.LayoutSchedule;

public final class IdNameRef {
    public final LayoutSchedule item;

    public IdNameRef(LayoutSchedule item) {
        this.item = item;
    }
}
