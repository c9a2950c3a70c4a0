/*
 * Pairs a LayoutSchedule list with a flag and a timestamp, all stored as given without checks.
 */
package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

import app.core.LayoutSchedule;

public final class TimedItems {
    public final ArrayList<LayoutSchedule> items;
    public final boolean flag;
    public final LocalDateTime time;

    public TimedItems(ArrayList<LayoutSchedule> items, boolean flag, LocalDateTime time) {
        this.items = items;
        this.flag = flag;
        this.time = time;
    }
}
