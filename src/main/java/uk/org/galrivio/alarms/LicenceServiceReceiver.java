package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import uk.org.galrivio.xmds.LicenceService;

/**
 * Alarm receiver that starts the licence service.
 */
public class LicenceServiceReceiver extends BroadcastReceiver {
    /**
     * Arms a repeating RTC alarm from now, every intervalSeconds. Request code 0 with
     * update-current is the PendingIntent LicenceIntervalChangeListener re-arms, so each replaces the other.
     */
    public static void scheduleAlarm(Context context, int intervalSeconds) {
        Intent intent = new Intent(context, LicenceServiceReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis(), (long) intervalSeconds * 1000, pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, LicenceService.class));
    }
}
