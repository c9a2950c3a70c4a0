package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;

import com.github.anrwatchdog.ANRWatchDog;

import app.device.PlatformFactory;
import app.logging.AndroidLogTree;
import app.reporting.SenderFactory;
import app.watchdog.AnrListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.acra.data.StringFormat;
import org.joda.time.DateTime;

/**
 * A subclass of Application
 * Used to set up crash reporting, logging and the event bus for the whole application
 */
public class Xibo extends Application {

    /**
     * Read through the synchronized isEnabled, so it shares the class lock with isRecentlyActive.
     */
    public static boolean enabled = true;

    public static DateTime monthStartCache;
    public static DateTime monthStartCacheAlt;
    public static long lastTimestamp;
    public static int pendingCount;

    /**
     * Null means not active. setActive stamps it and isRecentlyActive compares it with the clock.
     */
    public static Date lastActiveTime;

    /**
     * Computed from the current time on the first call only. Later calls build a new DateTime from
     * the stored value.
     */
    public static DateTime getMonthStartCacheAlt()
    {
        if (monthStartCacheAlt == null) {
            DateTime dateTime = new DateTime();
            monthStartCacheAlt = dateTime.n(dateTime.getChronology().F().p(1, dateTime.b())).o();
        }

        return new DateTime(monthStartCacheAlt);
    }

    public static DateTime getMonthStartCache()
    {
        if (monthStartCache == null) {
            DateTime dateTime = new DateTime();
            monthStartCache = dateTime.n(dateTime.getChronology().F().p(1, dateTime.b())).o();
        }

        return new DateTime(monthStartCache);
    }

    /**
     * Crash reporting is set up here, before onCreate. Each setting assigns its value to a
     * delegate and then reports the old value, the new value and the property descriptor.
     */
    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Configure crash reporting through the builder's property delegates
        i4.d_2 config = new i4.d_2();
        y3.e_2<Object>[] properties = i4.d_2.D;

        // The index into the property array must belong to the same property as the delegate below
        // it. Changing only one of the two pairs the value with the wrong descriptor.
        y3.e_2<Object> senderProperty = properties[14];
        w3.a_2 senderDelegate = config.p;
        Object previousSender = senderDelegate.a;
        senderDelegate.a = SenderFactory.class;
        senderDelegate.a(previousSender, SenderFactory.class, senderProperty);

        StringFormat format = StringFormat.KEY_VALUE_LIST;
        y3.e_2<Object> formatProperty = properties[24];
        w3.a_2 formatDelegate = config.z;
        Object previousFormat = formatDelegate.a;
        formatDelegate.a = format;
        formatDelegate.a(previousFormat, format, formatProperty);

        e4.a_2.a(this, config.a(), true);
    }

    @Override
    public final void onCreate() {
        // When this check is true, only the base onCreate runs. The logging, event bus and
        // watchdog setup below is skipped.
        if (e4.a_2.b())
        {
            super.onCreate();
            return;
        }

        n5.e_2.a("Xibo").f("onCreate");
        Context applicationContext = this.getApplicationContext();

        PlatformFactory.getInstance(applicationContext);

        // Plant our logging tree
        AndroidLogTree logTree = new AndroidLogTree(getApplicationContext());
        if (logTree == n5.e_2.c) {
            throw new IllegalArgumentException("Cannot plant Timber into itself.");
        }
        // The list and its array snapshot are rebuilt together under the list's lock, so the array
        // always holds every added tree.
        ArrayList trees = n5.e_2.a;
        synchronized (trees) {
            trees.add(logTree);
            n5.e_2.b = (n5.e_2.b_2[]) trees.toArray(new n5.e_2.b_2[trees.size()]);
        }

        // Setup our EventBus defaults
        k3.d_2 busBuilder = new k3.d_2();
        // The default bus may be set only once. A second run of this block throws instead of
        // replacing it.
        synchronized (k3.c_2.class) {
            if (k3.c_2.n != null) {
                throw new k0.i0_2("Default instance already exists. It may be only set once before it's used the first time to ensure consistent behavior.");
            }
            k3.c_2.n = new k3.c_2(busBuilder);
        }

        // Create our ANR watcher and set the listener
        new ANRWatchDog().setANRListener(new AnrListener(8)).start();

        super.onCreate();
    }

    public static synchronized boolean isEnabled() {
        return enabled;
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
