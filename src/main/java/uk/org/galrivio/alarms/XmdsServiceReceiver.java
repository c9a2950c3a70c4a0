package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.schedule.WeatherRefreshEvent;


import app.settings.Configuration;
import de.greenrobot.event.EventBus;

/**
 * Alarm receiver that posts an event and schedules the next alarm.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {
    /**
     * Arms a one-shot ELAPSED_REALTIME_WAKEUP alarm collectIntervalMs ahead. The same intent and
     * request code 0 yield the same PendingIntent, so a new call replaces any pending alarm.
     */
    public static void scheduleAlarm(Context context) {
        final Intent intent = new Intent(context, XmdsServiceReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need permission; without it the inexact call is used.
        if (Build.VERSION.SDK_INT >= 31 && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(2, SystemClock.elapsedRealtime() + Configuration.collectIntervalMs, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(2, SystemClock.elapsedRealtime() + Configuration.collectIntervalMs, pendingIntent);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new WeatherRefreshEvent());
        // Re-arming here makes the alarms repeat.
        scheduleAlarm(context);
    }
}
