package app.core;

import android.preference.Preference;

import app.schedule.BackupRequestEvent;
import de.greenrobot.event.EventBus;

/**
 * Each click posts a new BackupRequestEvent on the default EventBus; returns true to mark it handled.
 */
public final class ActionClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new BackupRequestEvent());
        return true;
    }
}
