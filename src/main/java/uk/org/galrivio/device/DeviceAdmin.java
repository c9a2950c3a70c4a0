/*
 * Wraps device policy calls made through this app's admin component, and runs shell commands
 * either as root or as a plain shell. Each time and time zone setter checks the API level first;
 * on older versions it only logs a warning and changes nothing. runShell picks a shell from root
 * availability, the system UID build flag and device owner status. It gives back the exit code, a
 * success flag taken only from that code, and the collected output lines.
 */
package uk.org.galrivio.device;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.primaria.player.R;

import app.command.ListCommandResult;

import app.log.LogEntry;

import java.util.ArrayList;

import app.root.RootAccess;

import timber.log.Timber;

import org.joda.time.LocalDateTime;
import app.settings.ErrorReporter;


/**
 * Device admin functionality.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
    private static final String LOG_TAG = "DeviceAdmin";

    /**
     * Uses the application context so the component is the same from any caller. Every
     * DevicePolicyManager call below passes it to name this receiver as the admin.
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /*
     * Runs a command (script) as the root user if we have root access or as
     * system
     */
    public static ListCommandResult runShell(Context context, String cmd) {
        // Device owner status lets the plain shell run when there is neither root nor a system
        // UID.
        final boolean isAdminMode = isDeviceOwner(context);
        // A build-time resource flag, not a runtime check.
        final boolean isSystemUid = context.getResources().getBoolean(R.bool.is_system_uid);

        final ListCommandResult result = new ListCommandResult();
        result.success = true;

        // Stays -1 when no shell runs or the run throws. In those cases the success flag set below
        // comes out false.
        int exit = -1;

        // Run
        final ArrayList<String> succeeded = new ArrayList<>();
        final ArrayList<String> failed = new ArrayList<>();

        try {
            // If we have root and we're not in systemUid, run as root
            if (!isSystemUid && RootAccess.isAvailable()) {
                // Root is used only when the app is not built with the system UID flag; with that
                // flag, sh is chosen even if root exists.
                exit = RootAccess.run("su", cmd, succeeded, failed);
            } else if (isSystemUid || isAdminMode) {
                exit = RootAccess.run("sh", cmd, succeeded, failed);
            } else {
                Timber.tag(LOG_TAG).e("runShell: Root access or system signing is required to run commands");
                result.success = false;
            }
        } catch (Exception ex) {
            result.success = false;
        }

        result.code = exit;
        // Replaces every earlier success value, so only the exit code counts. For example, exit 0
        // gives true, and -1 from the no-access or exception path gives false.
        result.success = exit == 0;

        // Add the lines to the result object
        result.lines.addAll(succeeded);
        // The second list's lines are appended after all of the first list's lines, not
        // interleaved.
        result.lines.addAll(failed);

        return result;
    }

    /**
     * True only when this package is the device owner.
     */
    public static boolean isDeviceOwner(Context context) {
        return getDpm(context).isDeviceOwnerApp(context.getPackageName());
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        ErrorReporter.report(new LogEntry(context.getApplicationContext(), 2, LOG_TAG, "onEnabled: Device admin mode enabled."), true);
    }

    public static void reboot(Context context) {
        // DevicePolicyManager.reboot throws a SecurityException unless the caller is the device
        // owner.
        getDpm(context).reboot(getComponentName(context));
    }

    public static void setAutoTime(Context context, boolean autoDateEnabled) {
        // setAutoTimeEnabled exists from API 30 (R). Earlier versions only log a warning and leave the
        // setting unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getDpm(context).setAutoTimeEnabled(getComponentName(context), autoDateEnabled);
        } else {
            Timber.tag(LOG_TAG).w("setAutoTime: not supported in this version of Android");
        }
    }

    public static void setAutoTimeZone(Context context, boolean autoTimeZoneEnabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Same API 30 (R) gate as setAutoTime.
            getDpm(context).setAutoTimeZoneEnabled(getComponentName(context), autoTimeZoneEnabled);
        } else {
            Timber.tag(LOG_TAG).w("setAutoTimeZone: not supported in this version of Android");
        }
    }

    public static void setTime(Context context, LocalDateTime date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setTime exists from API 28 (P) and takes epoch milliseconds, so the chained call must
            // yield that.
            getDpm(context).setTime(getComponentName(context), date.toDateTime().getMillis());
        } else {
            Timber.tag(LOG_TAG).w("setTime: not supported in this version of Android");
        }
    }

    /**
     * The time zone ID string is passed to setTimeZone unchanged.
     */
    public static void setTimeZone(Context context, String timeZone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Like setTime, this exists from API 28 (P).
            getDpm(context).setTimeZone(getComponentName(context), timeZone);
        } else {
            Timber.tag(LOG_TAG).w("setTimeZone: not supported in this version of Android");
        }
    }
}
