package app.core;

import android.preference.Preference;

import app.schedule.BackupRequestEvent;

/**
 * Each click hands a new BackupRequestEvent to k3.c_2.b().e; returns true to mark it handled.
 */
public final class ActionClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        k3.c_2.b().e(new BackupRequestEvent());
        return true;
    }
}
