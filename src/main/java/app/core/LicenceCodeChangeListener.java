/*
 * Listens for changes to the licence code preference. When the new value differs, ignoring case,
 * from Configuration.emailAddress, it clears the licensed state through LicenceState. It always
 * returns true, so the preference keeps the new value either way.
 */
package app.core;

import android.preference.Preference;

import app.settings.Configuration;
import app.settings.LicenceState;

import timber.log.Timber;

public final class LicenceCodeChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment settingsFragment;

    public LicenceCodeChangeListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment fragment = this.settingsFragment;
        if (!newValue.toString().equalsIgnoreCase(Configuration.emailAddress)) {
            Timber.tag("XFA:SettingsFragment").i("Licence code changed, setting licence to false");
            LicenceState.setLicensed(fragment.getActivity(), false, false);
        }
        return true;
    }
}
