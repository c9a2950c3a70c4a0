package app.core;

import android.content.Context;

import java.util.ArrayList;

import app.log.LogEntry;
import app.settings.ErrorReporter;
import app.storage.StorageOption;

/**
 * The storage locations the settings offer for the library, rebuilt by the settings screen under
 * this class's lock.
 */
public final class StorageRegistry {
    public static final ArrayList<StorageOption> storageOptions = new ArrayList<>();

    /**
     * Records the locations now on offer, at level 2 like the un-writable points left out.
     */
    public static void reportOptions(Context context) {
        StringBuilder offered = new StringBuilder("Storage options: ");
        for (StorageOption option : storageOptions) {
            offered.append(option.path).append(", ");
        }
        ErrorReporter.report(new LogEntry(context, 2, "XFA:StorageOptions", offered.toString()), true);
    }
}
