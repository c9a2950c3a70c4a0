/*
 * Gathers a snapshot of the device's memory, storage, identity, LAN address, input source and
 * backlight into public fields. collect fills one instance, asking PlatformFactory's cached agent
 * for the device-specific values, and toJson writes a subset of the fields plus the coordinates
 * once a location has been recorded.
 */
package app.device;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;


import org.json.JSONException;
import org.json.JSONObject;

import app.core.LocationTracker;

import app.log.LogEntry;

import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.ErrorReporter;

public final class SystemInfo {

    public long totalMemory = 0;

    public long maxMemory = 0;

    public long availableMemory = 0;

    public long freeMemory = 0;

    public String deviceName;

    /**
     * Static, so every instance shares these values; collect does not set them, and toJson reports
     * whatever they hold.
     */
    public static int screenWidth = 0;

    public static int screenHeight = 0;

    public long availableSpace = 0;

    public long totalSpace = 0;

    public double availableSpacePercent = 0;

    public String lanIpAddress;

    public String packageName;

    public String applicationName;

    public String inputSource;

    public int backlight = 100;

    /**
     * Never returns null: on any exception the partial report is dropped, the error is reported,
     * and a fresh default instance with zeros, null strings and backlight 100 is returned instead.
     */
    public static SystemInfo collect(Context context) {
        SystemInfo report = null;
        try {
            report = new SystemInfo();
            Runtime runtime = Runtime.getRuntime();
            // Dividing by 1048576 (2^20) gives whole megabytes, truncated; for example 805306368
            // bytes becomes 768.
            report.maxMemory = runtime.maxMemory() / 1048576L;
            // heap size of the current process, in MB
            report.totalMemory = runtime.totalMemory() / 1048576L;
            // determine actual available memory in the device
            ActivityManager actManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            long availableMegs = memInfo.availMem / 1048576L;
            // Both fields get the same system-wide available figure from ActivityManager, not the
            // Java heap's free memory.
            report.availableMemory = report.freeMemory = availableMegs;

            // obtain the storage location and the available space
            String storageLocation = Configuration.storageIsNonDefault ? Configuration.externalStorageLocation
                : context.getFilesDir().getPath();

            // StatFs measures the volume that holds this path, so a configured external location
            // reports that volume instead of internal storage.
            StatFs statFs = new StatFs(storageLocation);
            report.availableSpace = statFs.getAvailableBytes();
            report.totalSpace = statFs.getTotalBytes();
            // Rounds the share to a whole percent: 3 GB free of 12 GB gives 0.25 * 100 = 25.
            report.availableSpacePercent = Math
                .round(((double) report.availableSpace / report.totalSpace) * 100.0);
            // device name
            String imei = "";
            try {
                TelephonyManager telmanager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
                // Exceptions other than SecurityException reach the outer catch and replace the
                // whole report with defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = telmanager.getImei();
                } else {
                    imei = telmanager.getDeviceId();
                }
            } catch (SecurityException e) {
                // leave the IMEI blank when the permission is missing
                imei = "";
            }
            report.deviceName = imei;
            // Each getInstance call returns the same cached agent, so all three lookups reach one
            // device object.
            report.lanIpAddress = PlatformFactory.getInstance(context).getLanIpAddress();
            report.packageName = LicenceState.getPackageName(context);
            report.applicationName = context.getApplicationInfo()
                .loadLabel(context.getPackageManager()).toString();
            report.inputSource = PlatformFactory.getInstance(context).getInputSource();
            report.backlight = PlatformFactory.getInstance(context).getBacklight();
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, 1, "Memory Report - getFullReport",
                e.getMessage()), true);
            report = new SystemInfo();
        }
        return report;
    }

    /**
     * Leaves out the memory fields and availableSpacePercent; width and height come from the
     * static fields.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject report = new JSONObject();
        report.put("availableSpace", availableSpace);
        report.put("totalSpace", totalSpace);

        report.put("packageName", packageName);
        report.put("applicationName", applicationName);
        report.put("deviceName", deviceName);
        report.put("width", screenWidth);
        report.put("height", screenHeight);
        report.put("lanIpAddress", lanIpAddress);
        report.put("inputSource", inputSource);
        report.put("backlight", backlight);
        // The latitude and longitude keys are absent until LocationTracker flags an update.
        if (LocationTracker.locationUpdated) {
            report.put("latitude", LocationTracker.currentLocation.getLatitude());
            report.put("longitude", LocationTracker.currentLocation.getLongitude());
        }
        return report;
    }

}
