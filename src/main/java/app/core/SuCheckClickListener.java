/*
 * Posts a SuCheckRequestEvent on the default EventBus when its preference is clicked, and reports
 * the click as handled.
 */
package app.core;

import android.preference.Preference;

import app.schedule.SuCheckRequestEvent;
import de.greenrobot.event.EventBus;

public final class SuCheckClickListener implements Preference.OnPreferenceClickListener
{
    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        EventBus.getDefault().post(new SuCheckRequestEvent());

        return true;
    }
}
