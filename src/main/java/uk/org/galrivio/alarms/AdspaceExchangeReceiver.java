/*
 * On each alarm, posts AdRefreshEvent on the default EventBus. It then arms a one-shot alarm a day
 * ahead that targets this receiver again, so the refresh repeats daily.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;
import schedule.AdRefreshEvent;

/**
 * The ad exchange's daily alarm: prefetch the creatives again and arm the alarm for the next day.
 */
public class AdspaceExchangeReceiver extends BroadcastReceiver {
    public static int requestCode = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new AdRefreshEvent());
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 7 with FLAG_UPDATE_CURRENT matches the same PendingIntent each time, so the
        // new alarm replaces any pending one.
        PendingIntent adspaceRefresh = PendingIntent.getBroadcast(context, requestCode, new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake the device. A due alarm is delivered when the device next
        // wakes.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, adspaceRefresh);
    }
}
