package app.sorting;

import java.util.Comparator;

import app.dataconnector.Action;

/**
 * Orders actions by their source: widget, region, layout, schedule, then any other.
 */
public final class ActionComparator implements Comparator<Action> {
    public final int kind;

    public ActionComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Action first, Action second) {
        return Integer.compare(first.getSourceType(), second.getSourceType());
    }
}
