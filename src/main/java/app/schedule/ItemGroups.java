/*
 * Bundles three LayoutSchedule lists behind final fields; the lists themselves stay mutable.
 */
package app.schedule;

import java.util.ArrayList;

import app.core.LayoutSchedule;

public final class ItemGroups {
    public final ArrayList<LayoutSchedule> first;
    public final ArrayList<LayoutSchedule> second;
    public final ArrayList<LayoutSchedule> third;

    /**
     * Arguments map in order to first, second and third, with no null checks.
     */
    public ItemGroups(ArrayList<LayoutSchedule> list1, ArrayList<LayoutSchedule> list2, ArrayList<LayoutSchedule> list3) {
        this.first = list1;
        this.second = list2;
        this.third = list3;
    }
}
