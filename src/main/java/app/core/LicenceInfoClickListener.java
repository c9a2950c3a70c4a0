package app.core;

import android.preference.Preference;

import app.schedule.LeRootCaCheckEvent;
import de.greenrobot.event.EventBus;

/**
 * Each click posts a new LeRootCaCheckEvent on the default EventBus; returns true to mark it handled.
 */
public final class LicenceInfoClickListener implements Preference.OnPreferenceClickListener {
    @Override
    public boolean onPreferenceClick(Preference preference) {
        EventBus.getDefault().post(new LeRootCaCheckEvent());
        return true;
    }
}
