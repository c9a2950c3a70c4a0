package app.tasks;

import android.content.Context;

import app.settings.CmsRegistrar;
import app.settings.ErrorReporter;

/**
 * Queued when the CMS address or keys change (ReloadEvent): registers the display again with the
 * CMS the settings now name.
 */
public final class ContextTask implements Runnable {
    public final Context context;
    public ErrorReporter reporter;

    public ContextTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Wait until the owning queue releases its lock
        synchronized (reporter) {
        }

        new CmsRegistrar(context).register();
    }
}
