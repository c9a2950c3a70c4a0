package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import app.device.PlatformFactory;
import app.schedule.LabelHolder;
import app.schedule.WeatherRefreshEvent;

import app.settings.Configuration;
import app.settings.ErrorReporter;
import app.settings.ScreenShotTask;
import de.greenrobot.event.EventBus;
import events.CollectIntervalEvent;
import events.ScreenShotRequestEvent;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.LicenceService;
import uk.org.galrivio.update.InstallService;
import schedule.UpdateReadyEvent;
import app.schedule.LicenceCheckRequest;

/**
 * Alarm receiver that posts an event and schedules the next alarm.
 */
public class XmdsServiceReceiver extends BroadcastReceiver {
    /**
     * On the bus from the first arming: every trigger of XMDS (this alarm, the display start,
     * weather criteria) starts the CMS cycle, and a new collect interval re-arms the alarm.
     */
    public static final XmdsServiceReceiver trigger = new XmdsServiceReceiver();
    public static Context appContext;

    /**
     * Arms a one-shot ELAPSED_REALTIME_WAKEUP alarm collectIntervalMs ahead. The same intent and
     * request code 0 yield the same PendingIntent, so a new call replaces any pending alarm.
     */
    public static void scheduleAlarm(Context context) {
        appContext = context.getApplicationContext();
        if (!EventBus.getDefault().isRegistered(trigger))
            EventBus.getDefault().register(trigger);

        final Intent intent = new Intent(context, XmdsServiceReceiver.class);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 exact alarms need permission; without it the inexact call is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Configuration.collectIntervalMs, pendingIntent);
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Configuration.collectIntervalMs, pendingIntent);
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new WeatherRefreshEvent());
        // Re-arming here makes the alarms repeat.
        scheduleAlarm(context);
    }

    public void onEvent(WeatherRefreshEvent event) {
        appContext.startService(new Intent(appContext, XmdsService.class));
    }

    public void onEvent(CollectIntervalEvent event) {
        scheduleAlarm(appContext);
    }

    /**
     * A downloaded update may be installed now: the install service installs the APK.
     */
    public void onEvent(UpdateReadyEvent event) {
        appContext.startService(new Intent(appContext, InstallService.class).putExtra("apkLocation", event.path));
    }

    /**
     * The "licenceCheck" command: the licence service checks the licence now.
     */
    public void onEvent(LicenceCheckRequest event) {
        appContext.startService(new Intent(appContext, LicenceService.class));
    }

    /**
     * The CMS asked for a screen shot: the device takes it (screencap or the configured intent).
     */
    public void onEventMainThread(ScreenShotRequestEvent event) {
        PlatformFactory.getInstance(appContext).takeScreenshot();
    }

    /**
     * A screen shot file is ready (screencap): send it to the CMS.
     */
    public void onEvent(LabelHolder event) {
        ScreenShotTask task = new ScreenShotTask(appContext, BitmapFactory.decodeFile(event.path));
        task.queue = ErrorReporter.instance;
        ErrorReporter.submit(task);
    }
}
