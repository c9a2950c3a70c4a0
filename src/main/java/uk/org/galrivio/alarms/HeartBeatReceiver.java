package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.settings.Configuration;
import timber.log.Timber;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * Alarm receiver that brings the player back when nothing has shown it active for 5 minutes.
 */
public class HeartBeatReceiver extends BroadcastReceiver {
    /**
     * Arms a repeating ELAPSED_REALTIME_WAKEUP alarm every intervalMs, the first intervalMs ahead.
     * Request code 0 with update-current replaces any earlier heartbeat.
     */
    public static void scheduleAlarm(Context context, int intervalMs) {
        Intent intent = new Intent(context, HeartBeatReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMs, intervalMs, pendingIntent);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Configuration.autoRestart && !Xibo.isRecentlyActive()) {
            Timber.tag("XFA:HeartBeat").i("onReceive: the player has not been active for 5 minutes, restarting it");
            Intent player = new Intent(context, Player.class);
            player.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(player);
        }
    }
}
