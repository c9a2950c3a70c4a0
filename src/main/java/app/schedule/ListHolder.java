/*
 * Wraps one list of Action objects, stored by reference and possibly null.
 */
package app.schedule;

import java.util.ArrayList;

import app.dataconnector.Action;

public final class ListHolder {
    public final ArrayList<Action> items;

    public ListHolder(ArrayList<Action> items) {
        this.items = items;
    }
}
