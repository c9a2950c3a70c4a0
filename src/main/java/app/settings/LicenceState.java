package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;

import app.log.LogEntry;
import app.device.PlatformFactory;
import timber.log.Timber;
import app.player.soap.XmdsBase;
import app.util.CacheMissException;
import org.joda.time.format.DateTimeFormatter;

/** Holds a number of static application wide variables */
public final class LicenceState
{
    public static Boolean license_checked = false;
    public static Boolean licensed = null;
    public static String licence_type = "";

    /** The MAC address of this device */
    public static String mac_address;

    public static int licence_mode = 0;
    public static boolean ready = false;

    public static String licence_status = "Not Active";
    public static String xmr_status = "Not Active";
    public static String cms_status = "Not Active";
    public static String run_state = "Initialised";

    public static String required_files_check = "";
    public static String schedule_check = "";
    public static String required_files_crc = "";
    public static LocalDateTime last_check_time;
    public static String schedule_crc = "";

    /** The call count for this XMDS session during this run */
    public static int call_count = 0;

    /** The version name of this app */
    public static String version_name;

    /** The version code of this app */
    public static int version_code;

    /** The installation ID of this device */
    public static String installation_id;

    /** The XMDS Version for the XMDS we are connected to */
    public static int xmds_version;

    /** The package name of the app as installed */
    public static String package_name = "";

    /** The shared HTTP client for this app */
    public static final OkHttpClient httpClient = new OkHttpClient();

    public static Date install_date;

    /** This client's public/private key pair */
    public static KeyPair keyPair;

    /**
     * Set the XMDS Version
     * @param c
     * @param version
     */
    public static void setXmdsVersion(Context c, int version)
    {
        xmds_version = version;
        SharedPreferences pref = c.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("XMDS_VERSION", xmds_version);
        editor.apply();
    }

    /** Set the RSA Key for this client
     * @param context - The application context
     * @throws NoSuchAlgorithmException
     */
    public static synchronized void ensureKeyPair(Context context) throws IOException, NoSuchAlgorithmException
    {
        if (LicenceState.keyPair != null) return;

        SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        String serialKeyString = pref.getString("xmrKey", "");

        // check to see if we have already generated these.
        if (Strings.isNullOrEmpty(serialKeyString)) {
            // generate and store the secret
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(2048);
            LicenceState.keyPair = keyGen.generateKeyPair();
            saveKeyPair(pref);
        } else {

            try {
                // Load the key
                byte[] bytes = Base64.decode(serialKeyString, Base64.DEFAULT);
                ByteArrayInputStream strm = new ByteArrayInputStream(bytes);
                ObjectInputStream oi = new ObjectInputStream(strm);
                LicenceState.keyPair = (KeyPair) oi.readObject();
            } catch (Exception e) {
                // Cannot load the key, so re-generate
                ErrorReporter.report(new LogEntry(context, 2, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + e.getMessage()), true);

                // generate and store the secret
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048);
                LicenceState.keyPair = keyGen.generateKeyPair();
                saveKeyPair(pref);
            }
        }
    }

    /**
     * Set the Installation ID (XMDS Hardware Key)
     * @param c
     * @param id
     */
    public static synchronized void setInstallationId(Context c, String id)
    {
        LicenceState.installation_id = id;
        SharedPreferences pref = c.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("INSTALLATION", LicenceState.installation_id);
        edit.commit();
    }

    /**
     * Set Licensed to TRUE or FALSE
     * @param update_last_check
     */
    public static synchronized void setLicensed(Context c, boolean value, boolean update_last_check)
    {
        LicenceState.licensed = value;
        Date now = new Date();
        SharedPreferences pref = c.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("LICENSED", value);
        if (update_last_check)
            editor.putLong("LAST_LICENSE_CHECK", now.getTime());
        editor.apply();
    }

    /**
     * Is this date sensible?
     * @param c
     */
    public static void assertSensibleDateTime(Context c)
    {
        LocalDateTime dTime = Configuration.dateTimeFormatter.parseLocalDateTime("2020-11-01 00:00:00");

        // Is now BEFORE the specified date?
        if(new LocalDateTime().isBefore(dTime))
        {
            Timber.tag("Installation").i("assertSensibleDateTime: Not sensible");

            // If the LAST activity was AFTER the specified date, then just update the clock
            final LocalDateTime lastActivity = new LocalDateTime(getLastLicenceCheck(c));

            // Last activity is after now (sense check)
            if(new LocalDateTime().isBefore(lastActivity) && lastActivity.isAfter(dTime)) {
                // Trust the last licence check
                Timber.tag("Installation").i("assertSensibleDateTime: Setting to last activity date");
                PlatformFactory.getInstance(c).setLastUpdated(lastActivity);
            }
        }
    }

    /**
     * Get the call count
     * @return
     */
    public static int getCallCount() {
        return call_count;
    }

    /**
     * Gets the last update time of the app, or its first install time if it has never been updated
     * @return
     */
    public static long getAppUpdateTime(Context context)
    {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return (pi.lastUpdateTime == 0) ? pi.firstInstallTime : pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // Package not found
            return 0;
        }
    }

    /**
     * Get the install date
     * @param context
     * @return
     */
    public static synchronized Date getInstallDate(Context context)
    {
        if (install_date == null) {
            SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            long dateLong = pref.getLong("INSTALL_DATE", 0);
            if (dateLong <= 0) {
                install_date = new Date();
                SharedPreferences.Editor edit = pref.edit();
                edit.putLong("INSTALL_DATE", install_date.getTime());
                edit.apply();
            } else {
                install_date = new Date(dateLong);
            }
        }

        return install_date;
    }

    /**
     * Last Licence Check
     * @return
     */
    public static Date getLastLicenceCheck(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        long dateLong = pref.getLong("LAST_LICENSE_CHECK", 0);
        return new Date(dateLong);
    }

    /**
     * Licence Mode
     * @param context
     * @return
     */
    public static int getLicenceMode(Context context)
    {
        if (licence_mode == 0) {
            SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            licence_mode = pref.getInt("LICENCE_MODE", 1);
        }

        return licence_mode;
    }

    /**
     * Returns the PackageName of this app
     * @param context
     * @return
     */
    public static String getPackageName(Context context)
    {
        if (Strings.isNullOrEmpty(package_name)) {
            package_name = context.getPackageName();
        }

        return package_name;
    }

    /**
     * Get Trial Days Left
     * @return
     */
    public static int getTrialDaysLeft(Context context)
    {
        Date now = new Date();
        return 14 - (int) ((now.getTime() - getInstallDate(context).getTime()) / (1000 * 60 * 60 * 24));
    }

    public static int getXmdsVersion(Context context, boolean allowUpdate)
    {
        // On the initial sync
        if (LicenceState.xmds_version == 0) {
            SharedPreferences pref = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            LicenceState.xmds_version = pref.getInt("XMDS_VERSION", 0);
        }

        // Should try and sync time and check XMDS version?
        if (LicenceState.xmds_version == 0 || (Configuration.settingsChanged && allowUpdate)) {
            // Get the XMDS Version from the Server
            String cmsUrlString = Configuration.serverUrl + "?what";

            // Get the xmds version
            int version = XmdsBase.syncTimeFromXmds(context, cmsUrlString, false);

            if (version > 0) {
                LicenceState.setXmdsVersion(context, version);
            }
        }

        return LicenceState.xmds_version;
    }

    /**
     * Returns the Private Key for this device as a RSA Key
     * @param context
     * @return
     * @throws CacheMissException
     */
    public static RSAPrivateKey getXmrPrivateKey(Context context) throws CacheMissException
    {
        try {
            ensureKeyPair(context);
            return (RSAPrivateKey) LicenceState.keyPair.getPrivate();
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, 1, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()), true);
            ErrorReporter.report(new LogEntry(context, 2, "getXmrPrivateKey", e.getMessage()), true);
            throw new CacheMissException("Cannot get Private RSA Key");
        }
    }

    /**
     * Returns the Public Key string (Base-64 encoded) for this device
     * @param context
     * @return
     * @throws CacheMissException
     */
    public static String getXmrPublicKeyString(Context context) throws CacheMissException
    {
        try {
            ensureKeyPair(context);
            return Base64.encodeToString(LicenceState.keyPair.getPublic().getEncoded(), Base64.DEFAULT);
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, 1, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()), true);
            ErrorReporter.report(new LogEntry(context, 2, "getXmrPubKeyString", e.getMessage()), true);
            throw new CacheMissException("Cannot get Public RSA Key");
        }
    }

    /**
     * Get the latest version code as integer
     * @return
     */
    public static int getVersionCode(Context c)
    {
        if (version_code == 0) {
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                version_name = pInfo.versionName;
                version_code = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporter.report(new LogEntry(c, "Installation", "Unable to get version code"), true);
                version_name = "Unknown";
                version_code = -1;
            }
        }

        return version_code;
    }

    /**
     * Get the current status text (Currently Logged in etc)
     * @return
     */
    public static String getStatusText() {
        return "Normal: " + run_state;
    }

    public static String getLicenceType() {
        return licence_type;
    }


    public static String getLicenceStatus() {
        return licence_status;
    }

    public static String getCmsStatus() {
        return cms_status;
    }

    public static String getXmrStatus() {
        return xmr_status;
    }

    public static String getVersionName(Context c) {
        if (version_name == null) {
            try {
                PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
                version_name = pInfo.versionName;
                version_code = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                ErrorReporter.report(new LogEntry(c, "Installation", "Unable to get version name"), true);
                version_name = "Unknown";
            }
        }
        return version_name;
    }

    public static void incrementCallCount() {
        LicenceState.call_count ++;
    }

    /**
     * Have 30 days or more passed since the last licence check?
     * @return
     */
    public static synchronized boolean isTrialExpired(Context c)
    {
        Date now = new Date();

        Calendar c2 = Calendar.getInstance();
        c2.setTime(getLastLicenceCheck(c));
        c2.add(Calendar.DATE, 30);

        return !c2.getTime().after(now);
    }

    /**
     * Is this player licensed?
     * @return
     */
    public static synchronized Boolean isLicensed(Context c) {
        return checkLicensed(c, true);
    }

    /**
     * Check Licensed
     * @param check_demo
     * @return
     */
    public static synchronized Boolean checkLicensed(Context c, boolean check_demo)
    {
        if (licensed == null) {
            SharedPreferences pref = c.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
            licensed = pref.getBoolean("LICENSED", false);
        }

        if (licensed) {
            licence_type = "full";
            return true;
        } else if (!check_demo) {
            return false;
        } else {
            licence_type = "";

            // Always return true if we are in trial
            Calendar c2 = Calendar.getInstance();
            c2.setTime(getInstallDate(c));
            c2.add(Calendar.DATE, 14);

            if (c2.getTime().after(new Date())) {
                licence_type = "trial";
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Application wide Http Client get a new HTTP Builder and re-use
     * connection pool
     * @return OkHttpClient.Builder
     */
    public static OkHttpClient.Builder newHttpClientBuilder() {
        return httpClient.newBuilder();
    }

    /** Save the serialized key to shared preferences
     * @param pref - the Shared Preferences to store in
     */
    public static void saveKeyPair(SharedPreferences pref) throws IOException {
        ByteArrayOutputStream strm = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = new ObjectOutputStream(strm);
        outputStream.writeObject(keyPair);
        byte[] serializedKeyFile = strm.toByteArray();
        String serialKeyString = Base64.encodeToString(serializedKeyFile, Base64.DEFAULT);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("xmrKey", serialKeyString).apply();
    }

    public static void syncClock(Context c, String cmsStringDate, DateTimeFormatter dt)
    {
        // Sync our clocks with that of the CMS?
        if (!Strings.isNullOrEmpty(cmsStringDate)) {
            // our local time
            LocalDateTime localTime = new LocalDateTime();

            // Get the date
            LocalDateTime cmsTime = dt.parseLocalDateTime(cmsStringDate);

            // Get the difference in minutes
            int difference = Minutes.minutesBetween(localTime, cmsTime).getMinutes();

            // Does the CMS time fall more than 3 minutes away from ours?
            if (Math.abs(difference) > 3)
            {
                PlatformFactory.getInstance(c).setLastUpdated(cmsTime);
            }
        }
    }

    /**
     * Set the licence mode
     * @param c
     * @param value
     */
    public static void setLicenceMode(Context c, int value)
    {
        LicenceState.licence_mode = value;
        SharedPreferences pref = c.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("LICENCE_MODE", LicenceState.licence_mode);
        edit.commit();
    }
}
