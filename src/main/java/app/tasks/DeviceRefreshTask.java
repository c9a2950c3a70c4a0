package app.tasks;

import android.content.Context;

import app.device.SystemInfo;
import app.settings.ErrorReporter;
import app.settings.SettingEvent;

/**
 * Queued when the CMS address or keys change (ReloadEvent): sends the display's status to the CMS
 * the settings now name.
 */
public final class DeviceRefreshTask implements Runnable {
    public final Context context;
    public ErrorReporter reporter;

    public DeviceRefreshTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Wait until the owning queue releases its lock
        synchronized (reporter) {
        }

        ErrorReporter.post(new SettingEvent(context, SystemInfo.collect(context)));
    }
}
