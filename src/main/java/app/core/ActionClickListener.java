package app.core;

import android.preference.Preference;

import app.schedule.BackupRequestEvent;
import de.greenrobot.event.EventBus;

/**
 * Each click hands a new BackupRequestEvent to EventBus.getDefault().e; returns true to mark it handled.
 */
public final class ActionClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new BackupRequestEvent());
        return true;
    }
}
