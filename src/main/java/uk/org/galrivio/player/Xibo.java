package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;

import com.github.anrwatchdog.ANRWatchDog;

import app.device.PlatformFactory;
import app.logging.AndroidLogTree;
import app.reporting.SenderFactory;
import app.watchdog.AnrListener;

import java.util.Calendar;
import java.util.Date;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.data.StringFormat;
import org.joda.time.DateTime;
import timber.log.Timber;

import de.greenrobot.event.EventBus;

/**
 * A subclass of Application
 * Used to set up crash reporting, logging and the event bus for the whole application
 */
public class Xibo extends Application {

    /**
     * Whether the CMS answered the last XMDS version probe. Read through the synchronized
     * isCmsReachable, so it shares the class lock with isRecentlyActive.
     */
    public static boolean cmsReachable = true;

    public static DateTime monthStartCache;
    public static DateTime lastSyncHeartbeat;
    public static long lastTimestamp;
    public static int decoderFailureCount;

    /**
     * Null means not active. setActive stamps it and isRecentlyActive compares it with the clock.
     */
    public static Date lastActiveTime;

    /**
     * Computed from the current time on the first call only. Later calls build a new DateTime from
     * the stored value.
     */
    public static DateTime getLastSyncHeartbeat()
    {
        if (lastSyncHeartbeat == null) {
            lastSyncHeartbeat = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay();
        }

        return new DateTime(lastSyncHeartbeat);
    }

    public static DateTime getMonthStartCache()
    {
        if (monthStartCache == null) {
            monthStartCache = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay();
        }

        return new DateTime(monthStartCache);
    }

    /**
     * Crash reporting is set up here, before onCreate.
     */
    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Configure crash reporting
        CoreConfigurationBuilder config = new CoreConfigurationBuilder();
        config.withBuildConfigClass(SenderFactory.class);
        config.withReportFormat(StringFormat.KEY_VALUE_LIST);

        ACRA.init(this, config.build(), true);
    }

    @Override
    public final void onCreate() {
        // When this check is true, only the base onCreate runs. The logging, event bus and
        // watchdog setup below is skipped.
        if (ACRA.isACRASenderServiceProcess())
        {
            super.onCreate();
            return;
        }

        Timber.tag("Xibo").i("onCreate");
        PlatformFactory.getInstance(this.getApplicationContext());

        // Plant our logging tree
        Timber.plant(new AndroidLogTree(getApplicationContext()));

        // Setup our EventBus defaults
        // The default bus may be set only once. A second run of this block throws instead of
        // replacing it.
        EventBus.builder().installDefaultEventBus();

        // Create our ANR watcher and set the listener
        new ANRWatchDog().setANRListener(new AnrListener(8)).start();

        super.onCreate();
    }

    public static synchronized boolean isCmsReachable() {
        return cmsReachable;
    }

    /**
     * @return Was the last activity heart beat seen in the last 5 mins?
     */
    public static boolean isRecentlyActive() {
        synchronized(Xibo.class) {
            if (lastActiveTime != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                // For example, at 12:10 the cutoff is 12:05, and only a heartbeat later than 12:05
                // counts as recent.
                c.add(Calendar.MINUTE, -5);

                Date date = c.getTime();
                return lastActiveTime.after(date);
            }

            return false;
        }
    }

    /**
     * Set whether this application is indeed currently active
     * @param active
     */
    public static void setActive(boolean active) {
        // Not synchronized, unlike the reader in isRecentlyActive.
        if (active)
            lastActiveTime = new Date();
        else
            lastActiveTime = null;
    }
}
