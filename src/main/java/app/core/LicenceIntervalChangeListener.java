/*
 * Reacts to a new licence interval, given in seconds, by rescheduling a repeating RTC alarm that
 * broadcasts to LicenceServiceReceiver and first fires now. It always returns true, so the new
 * value is stored.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import java.util.Calendar;

import app.settings.Configuration;

import uk.org.galrivio.alarms.LicenceServiceReceiver;

public final class LicenceIntervalChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment settingsFragment;

    public LicenceIntervalChangeListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        SettingsFragment fragment = this.settingsFragment;
        // A non-numeric value throws NumberFormatException out of the listener.
        int newIntervalSeconds = Integer.parseInt(newValue.toString());
        // Seconds become milliseconds before the comparison, so 300 gives 300000. An interval
        // equal to Configuration.collectIntervalMs leaves the alarm alone.
        if (newIntervalSeconds * 1000 != Configuration.collectIntervalMs) {
            Intent intent = new Intent(fragment.getActivity(), LicenceServiceReceiver.class);
            // FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
            PendingIntent pendingIntent = PendingIntent.getBroadcast(fragment.getActivity(), 0, intent, 201326592);
            AlarmManager alarmManager = (AlarmManager) fragment.getActivity().getSystemService(Context.ALARM_SERVICE);
            // Request code 0 with the same intent gives the same PendingIntent each time, so this
            // replaces the earlier alarm rather than adding another.
            alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), (long) newIntervalSeconds * 1000, pendingIntent);
        }
        return true;
    }
}
