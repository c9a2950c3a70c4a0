/*
 * Implements the platform agent for an Android device with no vendor-specific support. Most
 * actions go through DeviceAdmin: its device-owner APIs are used when the app is device owner, and
 * otherwise the code falls back to shell commands, AlarmManager or root. The device identifier
 * comes from a chain of MAC address sources screened by isInvalidMac, falls back to
 * DeviceIdProvider, and is hashed into the hardware key. Screen power and input source are driven
 * by writing to the CEC sysfs node, and several methods only log or return fixed values.
 */
package app.device;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.primaria.player.R;

import app.command.RunnableCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import app.core.Region;

import uk.org.galrivio.device.DeviceAdmin;

import app.settings.DeviceIdProvider;
import app.settings.Configuration;

import timber.log.Timber;
import app.root.RootAccess;
import app.settings.ErrorReporter;

public class GenericDevice implements PlatformAgent {
    /**
     * Used for system services, package details and every DeviceAdmin call; set once in the
     * constructor.
     */
    public final Context context;

    public GenericDevice(Context context) {
        this.context = context;
    }

    /**
     * Returns true for null or empty input and for four exact lowercase colon-separated strings.
     * The comparison is case-sensitive, so an uppercase form of a listed value counts as valid.
     */
    public static boolean isInvalidMac(String mac) {

        return (Strings.isNullOrEmpty(mac) || mac.equals("00:00:00:00:00:00") || mac.equals("02:00:00:00:00:00") || mac.equals("00:90:4c:11:22:33") || mac.equals("00:15:18:01:81:31"));
    }

    /**
     * Formats the named interface's hardware address as two-digit hex pairs joined by colons.
     * Returns an empty string when the interface does not exist or when anything throws, including
     * an interface with no hardware address, whose null array fails in the loop.
     */
    public static String getInterfaceMac(String iface) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(iface);
            if (networkInterface == null) {
                return "";
            }

            byte[] mac = networkInterface.getHardwareAddress();
            StringBuilder buf = new StringBuilder(18);
            for (byte aMac : mac) {
                if (buf.length() > 0) {
                    buf.append(':');
                }
                // %02x keeps leading zeros so each byte takes two characters; a byte of 0x0a gives
                // "0a", and a negative byte such as -1 gives "ff".
                buf.append(String.format("%02x", aMac));
            }

            return buf.toString();
        } catch (Exception e) {
            Timber.tag("GenericDevice").d("getMacAddressFromNetworkInterface: e = %s", e.getMessage());
            return "";
        }
    }

    @Override
    public String getDeviceIdentifier() {
        // Uses the first MAC that getVersion finds; when the result is still invalid,
        // DeviceIdProvider supplies the identifier instead.
        String deviceId = getVersion();

        if (isInvalidMac(deviceId)) {
            deviceId = DeviceIdProvider.getDeviceId(context);
        }

        return deviceId;
    }

    /**
     * A new hardware key: the MD5 hex of the device identifier.
     */
    @Override
    public String generateHardwareKey() {
        // The key depends only on the identifier, so it stays the same across calls while the same
        // MAC or provider id is found. Guava renders the 128-bit hash as 32 lowercase hex
        // characters.
        return Hashing.md5().hashString(getDeviceIdentifier(), Charsets.UTF_8).toString();
    }

    @Override
    public String getInputSource() {
        return null;
    }

    @Override
    public void reboot() {
        // Device owners reboot through the policy API; otherwise a shell reboot is attempted and
        // its result is not checked.
        if (DeviceAdmin.isDeviceOwner(context)) {
            DeviceAdmin.reboot(context);
        } else {
            DeviceAdmin.runShell(context, "reboot");
        }
    }

    @Override
    public void screenOn() {
        // Writes two commands to the CEC sysfs node, one after the other; neither shell result is
        // checked.
        DeviceAdmin.runShell(context, "echo 0x40 0x04 > /sys/class/cec/cmd");
        DeviceAdmin.runShell(context, "echo 0xF0 0x04 > /sys/class/cec/cmd");
    }

    @Override
    public void destroy() {
        Timber.tag("GenericDevice").v("destroy");
    }

    @Override
    public void setAutoTimeZone(boolean enabled) {
        if (DeviceAdmin.isDeviceOwner(context)) {
            DeviceAdmin.setAutoTimeZone(context, enabled);
        } else {
            // Without device-owner rights, the global auto_time_zone setting is written as 1 or 0
            // through the shell; a failed command is only logged.
            if (!DeviceAdmin.runShell(context, "settings put global auto_time_zone " + (enabled ? "1" : "0")).success)
                Timber.tag("GenericDevice").e("setAutoTimeZone: not available on this device");
        }
    }

    @Override
    public void screenOff() {
        // The same pair of CEC writes as screenOn, with a different second value in each.
        DeviceAdmin.runShell(context, "echo 0x40 0x36 > /sys/class/cec/cmd");
        DeviceAdmin.runShell(context, "echo 0xF0 0x36 > /sys/class/cec/cmd");
    }

    @Override
    public void setTimeZone(String timeZoneID) {
        if (DeviceAdmin.isDeviceOwner(context)) {
            DeviceAdmin.setTimeZone(context, timeZoneID);
        } else {
            // AlarmManager.setTimeZone requires the SET_TIME_ZONE permission and throws a
            // SecurityException without it.
            final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setTimeZone(timeZoneID);
        }
    }

    @Override
    public String getLanIpAddress() {
        try {
            // Walks interfaces in enumeration order and returns the first non-loopback IPv4
            // address, for example 192.168.1.20. IPv6 addresses are skipped, and having no match
            // or hitting any exception yields an empty string.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface iface : interfaces) {
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        // Return the first IPv4 address
                        if (addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }

            return "";
        } catch (Exception ignored) {
            return "";
        }

    }

    @Override
    public String getVersion() {
        // Returns a MAC address string, trying sources in order until one passes isInvalidMac: the
        // device-policy Wi-Fi MAC (device owner only), wlan0, WifiManager, eth0, then the eth0 and
        // wlan0 sysfs address files. The last attempt's value is returned even if it is invalid,
        // so the result can be empty.
        String mac = "";

        // Try WLAN0 using DPM
        if (DeviceAdmin.isDeviceOwner(context)) {
            DevicePolicyManager dpm = DeviceAdmin.getDpm(context);
            // A null result here is caught by isInvalidMac, so the chain simply moves on to the
            // next source.
            mac = dpm.getWifiMacAddress(DeviceAdmin.getComponentName(context));
        }

        if (isInvalidMac(mac)) {
            // Try WLAN0 using the interface
            mac = getInterfaceMac("wlan0");

            if (isInvalidMac(mac)) {
                // Get the MAC address from the Wifi Manager
                try {
                    final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // A missing WifiManager or a failing call lands in the catch, which resets mac
                    // to empty so the chain continues.
                    mac = wifiInfo.getMacAddress();
                } catch (Exception e) {
                    Timber.tag("GenericDevice").d("getWifiMacAddress: e = %s", e.getMessage());
                    mac = "";
                }

                if (isInvalidMac(mac)) {
                    // Try ETH0 using the interface
                    mac = getInterfaceMac("eth0");

                    if (isInvalidMac(mac)) {
                        // Try with ethernet
                        try {
                            mac = Files.toString(new File("/sys/class/net/eth0/address"), Charsets.UTF_8);
                            // The file holds the address followed by a newline. Keeping the first
                            // 17 characters leaves exactly the xx:xx:xx:xx:xx:xx form; shorter
                            // content throws and resets mac to empty.
                            mac = mac.substring(0, 17);
                        } catch (Exception e) {
                            Timber.tag("GenericDevice").d("getEthernetMacAddressFromFile: e = %s", e.getMessage());
                            mac = "";
                        }

                        if (isInvalidMac(mac)) {
                            // Try WLAN0 from its address file
                            try {
                                mac = Files.toString(new File("/sys/class/net/wlan0/address"), Charsets.UTF_8);
                                mac = mac.substring(0, 17);
                            } catch (Exception e) {
                                Timber.tag("GenericDevice").d("getWifiMacAddressFromFile: e = %s", e.getMessage());
                                mac = "";
                            }
                        }
                    }
                }

            }
        }

        return mac;
    }

    @Override
    public void launchPlayer(String platformId) {
        try {
            Intent i = new Intent();
            // The player activity is addressed by class name inside this app's own package.
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // removes any existing task so the player starts fresh.
            i.setClassName(context.getPackageName(), "uk.org.galrivio.player.Player");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            Timber.tag("GenericDevice").e("launchPlayer: unable to launch activity, e = %s", e.getMessage());
        }
    }

    @Override
    public void setAutoTime(boolean enabled) {
        if (DeviceAdmin.isDeviceOwner(context)) {
            DeviceAdmin.setAutoTime(context, enabled);
        } else {
            // The same fallback as setAutoTimeZone, but it writes the global auto_time setting.
            if (!DeviceAdmin.runShell(context, "settings put global auto_time " + (enabled ? "1" : "0")).success)
                Timber.tag("GenericDevice").e("setAutoTime: not available on this device");
        }
    }

    @Override
    public void installCertificate(String certificate) {
        // Not supported by the generic device
        Timber.tag("GenericDevice").e("installCertificate: not supported on this device");
    }

    @Override
    public void setMute(boolean mute) {
        Timber.tag("GenericDevice").i("setMute: not supported");
    }

    @Override
    public int getBacklight() {
        // Reports 100 regardless of the hardware.
        return 100;
    }

    @Override
    public Region getDisplayBounds() {
        // Returns null, so callers must cope with having no display bounds.
        return null;
    }

    @Override
    public void installApk(File file) throws Exception {
        // Device owners install silently through a PackageInstaller session. Other apps must be a
        // system-UID build or have root; otherwise an exception is thrown.
        if (DeviceAdmin.isDeviceOwner(context)) {
            // Silent mode
            final InputStream in = new FileInputStream(file);

            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInstaller packageInstaller = pm.getPackageInstaller();

            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Setting the package name ties the session to this app's own package.
            params.setAppPackageName(packageName);

            // Create the install session
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // The APK is copied into the session in 64 KiB chunks under the entry name "COSU".
            // Offset 0 and length -1 tell the installer the total size is unknown.
            OutputStream out = session.openWrite("COSU", 0, -1);
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // fsync flushes the written bytes to disk before the streams close, and the write
            // stream must be closed before commit is called.
            session.fsync(out);
            in.close();
            out.close();

            // The install result arrives as a broadcast of the INSTALL_COMPLETE action. It uses an
            // immutable PendingIntent whose request code is the session id, so each session gets
            // its own PendingIntent.
            session.commit(PendingIntent.getBroadcast(context, sessionId,
                    new Intent("uk.org.galrivio.player.INSTALL_COMPLETE"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        } else {
            // Can we do a silent install?
            final boolean isSystemUid = context.getResources().getBoolean(R.bool.is_system_uid);
            // Do we have superuser?
            final boolean isSuperuser = !isSystemUid && RootAccess.isAvailable();

            if (isSystemUid || isSuperuser) {
                List<String> commands = new ArrayList<>();
                // Mode 644 makes the file world-readable so the installing process can read it.
                commands.add("chmod 644 " + file.getAbsolutePath());

                if (Configuration.installWithAdb) {
                    // The -r flag replaces an installed app and -d permits a version downgrade.
                    // The LD_LIBRARY_PATH prefix is added only when
                    // Configuration.installWithLoadedLinkLibraries is set.
                    commands.add((Configuration.installWithLoadedLinkLibraries ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " adb install -r -d " + file.getAbsolutePath());
                } else {
                    commands.add((Configuration.installWithLoadedLinkLibraries ? "LD_LIBRARY_PATH=/vendor/lib:/system/lib" : "") + " pm install -r -d " + file.getAbsolutePath());
                }

                List<String> output;

                // System-UID builds run the commands with sh and rooted devices with su. Output
                // lines are only logged, so a failed install does not throw here.
                if (isSystemUid) {
                    output = RootAccess.run("sh", commands.toArray(new String[commands.size()]));
                } else {
                    output = RootAccess.run("su", commands.toArray(new String[commands.size()]));
                }

                if (output != null && output.size() > 0) {
                    Timber.tag("GenericDevice").d("Install command output: ");
                    for (String line : output) {
                        Timber.tag("GenericDevice").d(line);
                    }
                }
            } else {
                throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
            }
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public boolean takeScreenshot() {
        // The mode comes from Configuration.screenShotIntent. Empty returns false, "screencap" in
        // any case runs the screencap binary, and any other value is broadcast as an intent
        // action.
        if (Strings.isNullOrEmpty(Configuration.screenShotIntent)) {
            return false;
        } else if (!Strings.isNullOrEmpty(Configuration.screenShotIntent) && Configuration.screenShotIntent.equalsIgnoreCase("screencap")) {
            String fileName = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";


            // The command runs through ErrorReporter.submit, and an EventRunnable carrying the
            // file name and 0 is posted 10 seconds later; the method returns true without waiting.
            ErrorReporter.submit(new RunnableCommand(context, "/system/bin/screencap -p " + fileName));

            // Wait 10 seconds
            new Handler().postDelayed(new EventRunnable(fileName, 0), 10000);
        } else {
            Intent intent = new Intent();
            intent.setAction(Configuration.screenShotIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // FLAG_RECEIVER_INCLUDE_BACKGROUND
                intent.addFlags(16777216);
            }

            context.sendBroadcast(intent);
        }

        return true;
    }

    @Override
    public boolean addNetwork(String ssid, String password, File certFile, String identity, String domainSuffix, String keystoreType) {
        // Always returns false, so callers see that no network was added.
        Timber.tag("GenericDevice").e("addNetwork: not supported on this device");

        return false;
    }

    @Override
    public void setLastUpdated(LocalDateTime date) {
        if (DeviceAdmin.isDeviceOwner(context)) {
            DeviceAdmin.setTime(context, date);
        } else {
            // Outside device-owner mode, the shell date command gets month, day, hour, minute, a
            // two-digit year and then seconds, in the MMddHHmmYY.ss layout.
            String dateTime = "date " + date.toString(DateTimeFormat.forPattern("MMddHHmmYY.ss"));

            Timber.tag("GenericDevice").d("setTime: Running %s", dateTime);
            DeviceAdmin.runShell(context, dateTime);
        }
    }

    @Override
    public void setScreenInputSource(String inputSource) {
        // Only hdmi1, matched case-insensitively, maps to a CEC command; other names are only
        // logged. A null inputSource throws.
        if (inputSource.equalsIgnoreCase("hdmi1")) {
            DeviceAdmin.runShell(context, "echo 0x2F 0x82 0x10 0x00 > /sys/class/cec/cmd");
        } else {
            Timber.tag("GenericDevice").i("screenInputSource: %s not supported", inputSource);
        }
    }
}
