package app.core;

import android.preference.Preference;

import app.schedule.LeRootCaCheckEvent;
import de.greenrobot.event.EventBus;

/**
 * Each click hands a new LeRootCaCheckEvent to EventBus.getDefault().e; returns true to mark it handled.
 */
public final class LicenceInfoClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new LeRootCaCheckEvent());
        return true;
    }
}
