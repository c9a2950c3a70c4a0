package app.core;

import android.preference.Preference;

import app.schedule.SuCheckRequestEvent;

/**
 * Only raises the request. The check runs in SettingsFragment.onEventAsync(SuCheckRequestEvent),
 * and true marks the click handled.
 */
public final class SuCheckClickListener implements Preference.OnPreferenceClickListener
{
    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        k3.c_2.b().e(new SuCheckRequestEvent());

        return true;
    }
}
