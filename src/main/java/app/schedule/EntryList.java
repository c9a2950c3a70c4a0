package app.schedule;

import java.util.ArrayList;

import app.dataconnector.DataConnector;

public final class EntryList {
    public final ArrayList<DataConnector> entries;

    /**
     * Wraps one list of data connectors, stored by reference as given and possibly null.
     */
    public EntryList(ArrayList<DataConnector> entries) {
        this.entries = entries;
    }
}
