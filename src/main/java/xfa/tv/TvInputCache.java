package xfa.tv;

import android.content.Context;

import java.util.HashMap;

/**
 * Passthrough TV input ids by input type, filled once and shared.
 */
public final class TvInputCache {
    public static TvInputCache instance;

    public final HashMap<Integer, String> inputs = new HashMap<>();
    public final Context context;

    public TvInputCache(Context context) {
        this.context = context;
    }
}
