/*
 * Settings screen that shows SettingsFragment in the content area and reacts to preference edits.
 * A change to externalStorageLocation is passed to Configuration.loadSettings at once. Any other
 * key only sets settingsChanged, and onStop then makes a single loadSettings call for all such
 * edits. While the screen is in front it marks the app active through Xibo.setActive.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.core.SettingsFragment;
import app.settings.Configuration;

public class SettingsActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public boolean settingsChanged = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The listener is registered here and removed only in onDestroy. Keys changed while the
        // activity is stopped still reach the callback and set the flag, but onStart then clears
        // it.
        pref.registerOnSharedPreferenceChangeListener(this);

        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        Xibo.setActive(true);
    }

    @Override
    public final void onPause() {
        // setActive(false) sets lastActiveTime to null, so Xibo.isRecentlyActive returns false
        // until onResume stamps a new time.
        Xibo.setActive(false);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Xibo.setActive(true);
    }

    @Override
    public final void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("externalStorageLocation"))
            Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
        else
            settingsChanged = true;
    }

    @Override
    public final void onStart() {
        settingsChanged = false;
        super.onStart();
    }

    @Override
    public final void onStop() {
        if (settingsChanged) {
            Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()), getApplicationContext(), true);
            settingsChanged = false;
        }

        super.onStop();
    }
}
