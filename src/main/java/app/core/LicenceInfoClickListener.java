package app.core;

import android.preference.Preference;

import app.schedule.LeRootCaCheckEvent;

/**
 * Each click hands a new LeRootCaCheckEvent to k3.c_2.b().e; returns true to mark it handled.
 */
public final class LicenceInfoClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        k3.c_2.b().e(new LeRootCaCheckEvent());
        return true;
    }
}
