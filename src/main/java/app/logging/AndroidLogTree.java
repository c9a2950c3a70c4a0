package app.logging;

import android.content.Context;
import android.util.Log;

import app.settings.Configuration;
import timber.log.Timber;

/**
 * The log tree planted at start: writes to the Android log. Debug and verbose lines are kept only
 * when the configured log level is "audit" or "debug".
 */
public final class AndroidLogTree extends Timber.DebugTree {
    public final Context context;

    public AndroidLogTree(Context context) {
        this.context = context;
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority > Log.DEBUG || Configuration.isLogLevelVerbose();
    }
}
