package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.reflect.TypeToken;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import app.device.PlatformFactory;
import events.CollectIntervalEvent;
import app.schedule.FlagHolder;
import app.schedule.LibraryMoveEvent;
import app.schedule.ReloadEvent;
import events.ScreenShotCaptureEvent;
import events.ScreenShotIntervalEvent;
import events.ScreenShotRequestEvent;
import app.schedule.Toggle;
import com.google.gson.Gson;
import timber.log.Timber;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.command.Command;
import de.greenrobot.event.EventBus;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormat;

/**
 * A static holder for the App Configuration
 */
public final class Configuration {

    /** The central data format used for the entire app */
    public static final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    // region Static Configuration

    /** when false we have not yet run the loadSettings method */
    public static boolean settingsLoaded = false;
    /** whether autoRestart is turned on - true by default */
    public static boolean autoRestart = true;
    /** when true we are in the process of reloading settings due to a settings change */
    public static boolean settingsChanged = false;
    /** when set to true the Application starts up on boot */
    public static boolean startOnBoot = true;
    /** whether video blacklisting is enabled */
    public static boolean blacklistVideo = true;
    /** flag indicating whether the CMS wants current layout checks as well as regular collects */
    public static boolean sendLayoutStatus = false;
    /** flag indicating whether the CMS wants a preliminary screen shot */
    public static boolean screenShotRequested = false;
    /** flag indicating whether modified layouts should be expired */
    public static boolean expireModifiedLayouts = false;
    /** flag indicating whether the Licence is provided by the CMS */
    public static boolean licenceProvidedByCms = false;
    /** flag indicating whether we should try to install an update using ADB */
    public static boolean installWithAdb = false;
    /** flag indicating whether we should try to sync time with the CMS XMDS */
    public static boolean timeSyncFromCms = false;
    /** should Proof of Play statistics be gathered? */
    public static boolean statsEnabled = true;
    /** Use SurfaceVideoView for video - default is true */
    public static boolean useSurfaceVideoView = true;
    /** when enabled web cache is used */
    public static boolean webCacheEnabled = false;
    /** when enabled restarts the WiFi when there is a connection problem */
    public static boolean restartWifiOnConnectionFailure = false;
    /** whether storage is external device*/
    public static boolean storageIsNonDefault = false;
    /** Install APKS with loaded Link Libraries */
    public static boolean installWithLoadedLinkLibraries = true;
    /** Force HTTP Xmds Updates to use HTTPS? default is false */
    public static boolean forceHttps = false;
    /** Should we check the date and time on Start, default is false */
    public static boolean checkDateTimeOnStart = false;
    /** Proof of play - should we collect geo location? */
    public static boolean isRecordGeoLocationOnProofOfPlay = true;
    /** Embedded server should listen on all network interfaces */
    public static boolean embeddedServerAllowWan = false;
    /** Enable full screen touch support */
    public static boolean isTouchEnabled = false;
    /** whether adspace is enabled */
    public static boolean isAdspaceEnabled = false;
    /** Should we prevent user from disabling ADB? default is false */
    public static boolean preventDisableAdb = false;


    /** the server address */
    public static String serverAddress = "";
    /** the server url */
    public static String serverUrl = "";
    /** the CMS key */
    public static String serverKey = "";
    /** the player hardware key */
    public static String hardwareKey = "";
    /** the display name */
    public static String displayName = null;
    /** the administrator email address */
    public static String emailAddress = null;
    /** used to hold the external location to use for data */
    public static String externalStorageLocation = null;
    /** the password for accessing settings */
    public static String settingsPassword = "";
    /** optional splash screen screenReplacement */
    public static String splashScreenReplacement = "";
    /** the orientation the application should be in */
    public static int orientation = 0;
    /** The custom screen dimensions is use.*/
    public static String screenDimensions = "";
    /** the media directory */
    public static String mediaDirectory = "";
    /** the status of the last upgrade window check */
    public static String windowStatus = "";

    /** holder for status text  */
    public static String statusText = "";
    /** the media path to use with File URI's */
    public static String mediaPath = "";
    /** the CMS's update instructions (JSON with the update "file") */
    public static String versionInstructions = "";
    /** the custom screen capture intent */
    public static String screenShotIntent = null;
    /** the WebView plugin state */
    public static String webViewPluginState = "";
    /** Hash of configuration items */
    public static String configHash = null;
    /** XMR network address */
    public static String xmrNetworkAddress = null;
    /** Windows during which upgrades or downloads can occur */
    public static String updateStartWindow = "00:00";
    /**
     * Each start/end pair is "HH:mm". Equal start and end are read as no window by
     * isInsideUpgradeWindow.
     */
    public static String updateEndWindow   = "00:00";
    public static String downloadStartWindow = "00:00";
    public static String downloadEndWindow   = "00:00";
    /** the log level to use */
    public static String logLevel = "";
    /** the display timezone */
    public static String displayTimeZone = null;
    /** Various controls */
    public static String actionBarIntent = "";
    public static String aggregationLevel = "Individual";
    /**
     * Null only until the first load, which stores "" when unset.
     */
    public static String newCmsAddress = null;
    public static String newCmsKey = null;
    /** The pairing service that hands out connect codes (generateCode, getDetails) */
    public static String pairingServerAddress = "https://auth.licence-server.example";
    /** The configuration backup service (legacy DSCS devices) */
    public static String backupServiceUrl = "https://backup.example/api/rdm/backup";
    /** The page probed to see whether the Let's Encrypt root CA is trusted */
    public static String leRootCaCheckUrl = "https://valid-isrgrootx1.letsencrypt.org/";
    /** The ad exchange's device API (VAST requests and prefetch lists) */
    public static String adspaceExchangeUrl = "https://exchange.xibo-adspace.com/vast/device";
    /**
     * useExoPlayer reads this: "default" in any case, or exactly "exoplayer".
     */
    public static String videoEngine = "default";
    public static String syncGroup = null;
    /**
     * This is loaded from the isUseMultipleVideoDecoders key; useMultipleVideoDecoders acts on
     * "off" and "default".
     */
    public static String videoDecoderMode = "default";


    /** the interval between collections in ms */
    public static int collectIntervalMs = 60000;
    /** the absolute minimum for collection interval */
    public static final int minCollectIntervalMs = 30000;
    /** the delay before starting on boot */
    public static int startOnBootDelay = 60;
    /** the action bar mode */
    public static int actionBarMode = 1;
    /** action bar display duration */
    public static int actionBarDisplayDuration = 30;
    /** The maximum age of logs */
    public static int maxLogAge = 10;
    /** the screen shot request interval */
    public static int screenShotRequestInterval = 0;
    /** the hardware acceleration mode for the WebView */
    public static int hardwareAccelerateMode = 2;
    /** the screen shot size */
    public static int screenShotSize = 0;
    /** Embedded server port */
    public static int serverPort = 9696;
    /** Sync - publisher port */
    public static int syncPublisherPort = 9590;
    /** Region Performance - max number of regions (0 = all) */
    public static int maxRegionCount = 0;
    /** Sync - switch delay */
    public static int syncSwitchDelay = 750;
    /** Sync - video pause delay */
    public static int syncVideoPauseDelay = 100;

    /** commands - loaded from settings. */
    public static ArrayList<Command> commands = null;

    /** tags - loaded from settings */
    public static ArrayList<Tag> tags = null;

    // endregion

    // region Configuration Getters

    /**
     * Use a SurfaceVideoView or not
     * @return whether we are using a Surface video view
     */
    public static boolean isUseSurfaceVideoView() {
        return useSurfaceVideoView;
    }

    /**
     * Is the XMR Network Address both non-null and != DISABLED
     * @return true if XMR is enabled
     */
    public static boolean isXmrEnabled() {
        // An empty address, or "DISABLED" in any case, counts as off.
        return !Strings.isNullOrEmpty(xmrNetworkAddress) && !xmrNetworkAddress.equalsIgnoreCase("DISABLED");
    }

    //endregion

    // region Configuration Setters

    /**
     * load the settings from shared preferences and cache them (SLOW to call)
     * @param sharedPreferences Shared Preferences object
     * @param storageContext the context for this storage
     * @param force whether to force a load even if we have done it once before
     */
    public static synchronized void loadSettings(SharedPreferences sharedPreferences, Context storageContext, boolean force) {
        // Without force, later calls return at once. The flag is set before anything is read, so
        // it marks an attempted load rather than a completed one.
        if (Configuration.settingsLoaded && !force) {
            return;
        }

        // the settings have been loaded
        Configuration.settingsLoaded = true;

        // get the server URL and add the default XMDS path to it
        String oldServerUrl = serverUrl;
        // Previous values are captured before being overwritten, so the checks below can decide
        // which events to post.
        String oldServerKey = serverKey;
        String oldHardwareKey = hardwareKey;
        String oldXmrAddress = xmrNetworkAddress;

        serverAddress = getString(sharedPreferences, "serverAddress", "");
        // The XMDS path is appended even when no address is stored, so serverUrl is never empty
        // after a load; "" gives "/xmds.php".
        serverUrl = serverAddress + "/xmds.php";

        // the server key and hardware key
        serverKey = getString(sharedPreferences, "serverKey", "");
        hardwareKey = getString(sharedPreferences, "hardwareKey", "");
        newCmsAddress = getString(sharedPreferences, "newCmsAddress", "");
        newCmsKey = getString(sharedPreferences, "newCmsKey", "");

        // getBoolean throws ClassCastException when the key holds another type, such as the string
        // "true". Each boolean setting below falls back to its field default in that case.
        try {
            forceHttps = sharedPreferences.getBoolean("forceHttps", false);
        } catch (ClassCastException ex) {
            forceHttps = false;
        }

        // getString already turns a missing or empty value into "", and the device-derived name
        // then takes its place.
        displayName = getString(sharedPreferences, "displayName", "");
        if (Strings.isNullOrEmpty(displayName))
            displayName = defaultDisplayName();

        xmrNetworkAddress = getString(sharedPreferences, "xmrNetworkAddress", "");
        pairingServerAddress = getString(sharedPreferences, "pairingServerAddress", "https://auth.licence-server.example");
        backupServiceUrl = getString(sharedPreferences, "backupServiceUrl", "https://backup.example/api/rdm/backup");
        leRootCaCheckUrl = getString(sharedPreferences, "leRootCaCheckUrl", "https://valid-isrgrootx1.letsencrypt.org/");
        adspaceExchangeUrl = getString(sharedPreferences, "adspaceExchangeUrl", "https://exchange.xibo-adspace.com/vast/device");

        // if we changed the licence details, then reset the config hash and post a reload event.
        if (!oldServerUrl.equals(serverUrl) || !oldServerKey.equals(serverKey) || !oldHardwareKey.equals(hardwareKey)) {
            // The first call always gets here: serverUrl starts as "" and becomes at least
            // "/xmds.php", so a first load sets settingsChanged and posts a ReloadEvent. Clearing
            // configHash makes getConfigHash recompute it from the new URL and keys.
            Configuration.settingsChanged = true;
            configHash = null;
            EventBus.getDefault().post(new ReloadEvent());
        }

        // oldXmrAddress is null before the first load, so no FlagHolder event is posted then. Only
        // a change away from a non-empty address posts one, including a change to "".
        if (!Strings.isNullOrEmpty(oldXmrAddress) && !oldXmrAddress.equals(xmrNetworkAddress)) {
            EventBus.getDefault().post(new FlagHolder());
        }

        // get the collect interval (never below the minimum) - stored in seconds and converted to ms.
        int oldCollectInterval = collectIntervalMs;
        // The value is stored in seconds, converted to ms and raised to at least
        // minCollectIntervalMs. For example, 10 gives 10000, which is raised to 30000, and the
        // default 300 gives 300000. Seconds above 2147483 overflow the int multiply before the
        // clamp.
        collectIntervalMs = Math.max(getInt(sharedPreferences, "collectInterval", 300) * 1000, minCollectIntervalMs);
        // The field starts at 60000 while the default is 300000, so a first load with no stored
        // value also posts a CollectIntervalEvent.
        if (oldCollectInterval != collectIntervalMs) {
            EventBus.getDefault().post(new CollectIntervalEvent());
        }

        // set the storage location
        setStorageLocation(storageContext, getString(sharedPreferences, "externalStorageLocation", ""));

        // auto restart?
        try {
            autoRestart = sharedPreferences.getBoolean("autoRestart", true);
        } catch (ClassCastException ex) {
            autoRestart = true;
        }

        // should we start on boot?
        try {
            startOnBoot = sharedPreferences.getBoolean("startOnBoot", true);
        } catch (ClassCastException ex) {
            startOnBoot = true;
        }

        // delay for startOnBoot
        startOnBootDelay = getInt(sharedPreferences, "startOnBootDelay", 60);

        // action bar mode
        actionBarMode = getInt(sharedPreferences, "actionBarMode", 1);
        // duration
        actionBarDisplayDuration = getInt(sharedPreferences, "actionBarDisplayDuration", 30);
        // Configurable Action Area
        actionBarIntent = getString(sharedPreferences, "actionBarIntent", "");

        // Get the maximum log age from the prefs
        maxLogAge = getInt(sharedPreferences, "maxLogAge", 10);

        // WebView Plugin State
        webViewPluginState = getString(sharedPreferences, "webViewPluginState", "DEMAND");

        // WebView Hardware Acceleration State
        hardwareAccelerateMode = getInt(sharedPreferences, "hardwareAccelerateWebViewMode", 2);

        // Xmds Time Syncing
        try {
            timeSyncFromCms = sharedPreferences.getBoolean("timeSyncFromCms", false);
        } catch (ClassCastException ex) {
            timeSyncFromCms = false;
        }

        // Stats Enabled
        try {
            statsEnabled = sharedPreferences.getBoolean("statsEnabled", true);
        } catch (ClassCastException ex) {
            statsEnabled = true;
        }

        // Stats Enabled with Geo Location
        try {
            isRecordGeoLocationOnProofOfPlay = sharedPreferences.getBoolean("isRecordGeoLocationOnProofOfPlay", true);
        } catch (ClassCastException ex) {
            isRecordGeoLocationOnProofOfPlay = true;
        }

        // Aggregation Level
        aggregationLevel = getString(sharedPreferences, "aggregationLevel", "Individual");

        // log level
        logLevel = getString(sharedPreferences, "logLevel", "error");

        // the timezone
        displayTimeZone = getString(sharedPreferences, "displayTimeZone", "");

        // emergency full screen touch
        try {
            isTouchEnabled = sharedPreferences.getBoolean("isTouchEnabled", false);
        } catch (ClassCastException ex) {
            isTouchEnabled = false;
        }

        // blacklisting
        try {
            blacklistVideo = sharedPreferences.getBoolean("blacklistVideo", true);
        } catch (ClassCastException ex) {
            blacklistVideo = true;
        }

        // get the admin email address
        emailAddress = getString(sharedPreferences, "emailAddress", "");

        // the settings password
        settingsPassword = getString(sharedPreferences, "settingsPassword", "");

        // get the optional splashScreenReplacement field
        splashScreenReplacement = getString(sharedPreferences, "splashScreenReplacement", "");

        // orientation
        orientation = getInt(sharedPreferences, "orientation", 0);

        // get the screen dimensions
        screenDimensions = getString(sharedPreferences, "screenDimensions", "");

        // send current layout status back to the CMS?
        try {
            sendLayoutStatus = sharedPreferences.getBoolean("sendCurrentLayoutAsStatusUpdate", false);
        } catch (ClassCastException ex) {
            sendLayoutStatus = false;
        }

        // screen shots
        int oldScreenShotInterval = screenShotRequestInterval;
        // This is compared with the interval captured just before it. Both start at 0, so a first
        // load with no stored interval posts no ScreenShotIntervalEvent.
        screenShotRequestInterval = getInt(sharedPreferences, "screenShotRequestInterval", 0);
        // send screen shot requested
        try {
            screenShotRequested = sharedPreferences.getBoolean("screenShotRequested", false);
        } catch (ClassCastException ex) {
            screenShotRequested = false;
        }

        // custom screen shot intent
        screenShotIntent = getString(sharedPreferences, "screenShotIntent", null);

        // size
        screenShotSize = getInt(sharedPreferences, "screenShotSize", 640);

        // notify if the screen shot interval changed or a screen shot has been requested
        if ((oldScreenShotInterval != screenShotRequestInterval)) {
           EventBus.getDefault().post(new ScreenShotIntervalEvent());
        }

        // The flag is only read here and never cleared, so both requests are posted on every load
        // while the stored setting stays true.
        if (screenShotRequested) {
           EventBus.getDefault().post(new ScreenShotRequestEvent());
           EventBus.getDefault().post(new ScreenShotCaptureEvent());
        }

        // expire modified layouts
        try {
            expireModifiedLayouts = sharedPreferences.getBoolean("expireModifiedLayouts", false);
        } catch (ClassCastException ex) {
            expireModifiedLayouts = false;
        }

        // licence provided by CMS
        try {
            licenceProvidedByCms = sharedPreferences.getBoolean("licenceProvidedByCms", false);
        } catch (ClassCastException ex) {
            licenceProvidedByCms = false;
        }

        // install with ADB?
        try {
            installWithAdb = sharedPreferences.getBoolean("installWithAdb", false);
        } catch (ClassCastException ex) {
            installWithAdb = false;
        }

        // install with loaded link libraries
        try {
            installWithLoadedLinkLibraries = sharedPreferences.getBoolean("installWithLoadedLinkLibraries", true);
        } catch (ClassCastException ex) {
            installWithLoadedLinkLibraries = true;
        }

        updateStartWindow = getString(sharedPreferences, "updateStartWindow", "00:00");
        updateEndWindow   = getString(sharedPreferences, "updateEndWindow", "00:00");
        downloadStartWindow = getString(sharedPreferences, "downloadStartWindow", "00:00");
        downloadEndWindow   = getString(sharedPreferences, "downloadEndWindow", "00:00");

        // video engine
        videoEngine = getString(sharedPreferences, "videoEngine", "default");

        // use surface video view?
        try {
            useSurfaceVideoView = sharedPreferences.getBoolean("useSurfaceVideoView", true);
        } catch (ClassCastException ex) {
            useSurfaceVideoView = true;
        }

        // use multiple video decoders?
        videoDecoderMode = getString(sharedPreferences, "isUseMultipleVideoDecoders", "default");

        // Web cache enabled
        try {
            webCacheEnabled = sharedPreferences.getBoolean("webCacheEnabled", false);
        } catch (ClassCastException ex) {
            webCacheEnabled = false;
        }

        try {
            restartWifiOnConnectionFailure = sharedPreferences.getBoolean("restartWifiOnConnectionFailure", false);
        } catch (ClassCastException ex) {
            restartWifiOnConnectionFailure = false;
        }

        // de-serialise the commands from the XMDS setting
        commands = parseCommands(getString(sharedPreferences, "commands", ""));

        // de-serialise the tags field
        tags = parseTags(getString(sharedPreferences, "tags", ""));

        // local server port
        serverPort = getInt(sharedPreferences, "serverPort", 9696);

        // local server - listen on all network interfaces
        try {
            embeddedServerAllowWan = sharedPreferences.getBoolean("embeddedServerAllowWan", false);
        } catch (ClassCastException ex) {
            embeddedServerAllowWan = false;
        }

        // sync
        String oldSyncGroup = syncGroup;
        int oldSyncPublisherPort = syncPublisherPort;
        // syncGroup stays null when unset or empty. equalsIgnoreCase(null) is false, so leaving a
        // group posts a Toggle event, but a first group after null does not. Any port change posts
        // one too.
        syncGroup = getString(sharedPreferences, "syncGroup", null);
        syncPublisherPort = getInt(sharedPreferences, "syncPublisherPort", 9590);
        syncSwitchDelay = getInt(sharedPreferences, "syncSwitchDelay", 750);
        syncVideoPauseDelay = getInt(sharedPreferences, "syncVideoPauseDelay", 100);

        // notify if the sync settings changed
        if ((oldSyncGroup != null && !oldSyncGroup.equalsIgnoreCase(syncGroup)) || oldSyncPublisherPort != syncPublisherPort) {
            EventBus.getDefault().post(new Toggle(0));
        }

        // region max number
        maxRegionCount = getInt(sharedPreferences, "maxRegionCount", 0);

        // date time rules
        try {
            checkDateTimeOnStart = sharedPreferences.getBoolean("checkDateTimeOnStart", false);
        } catch (ClassCastException ex) {
            checkDateTimeOnStart = false;
        }

        // adspace
        try {
            isAdspaceEnabled = sharedPreferences.getBoolean("isAdspaceEnabled", false);
        } catch (ClassCastException ex) {
            isAdspaceEnabled = false;
        }

        // prevent disabling ADB
        try {
            preventDisableAdb = sharedPreferences.getBoolean("preventDisableAdb", false);
        } catch (ClassCastException ex) {
            preventDisableAdb = false;
        }
    }

    /**
     * Set the storage location
     * @param context the context
     * @param externalStorageLocation external storage location as a string
     */
    public static void setStorageLocation(Context context, String externalStorageLocation) {
        String oldLocation = Configuration.externalStorageLocation;

        String appPackage = LicenceState.getPackageName(context);

        // Empty input selects the internal files directory. Any other path that does not already
        // contain the package name gets the per-app suffix: "/mnt/usb" with package "a.b" becomes
        // "/mnt/usb/Android/data/a.b/files/". The package check is a substring match anywhere in
        // the path.
        if (Strings.isNullOrEmpty(externalStorageLocation)) {
            Configuration.externalStorageLocation = context.getFilesDir().getAbsolutePath();
        } else {
            // does the location already contain our package folder?
            if (!externalStorageLocation.contains(appPackage)) {

                // change the external storage location to include a suffix
                Configuration.externalStorageLocation = externalStorageLocation + "/Android/data/" + appPackage + "/files/";
                File storageFolder = new File(Configuration.externalStorageLocation);

                // try and rename the old folder if it exists and the external storage location does not
                if (!appPackage.equals("uk.org.galrivio.client")) {

                    // A folder under the fixed package name is moved only when this app's package
                    // differs and the target folder does not yet exist, so an existing target is
                    // left untouched. The renameTo result is not checked.
                    File oldPath = new File(externalStorageLocation + "/Android/data/uk.org.galrivio.client/files/");
                    if (oldPath.exists() && !storageFolder.exists()) {
                        oldPath.renameTo(storageFolder);
                    }
                }

                // This creates the folder when neither it nor a moved folder exists; otherwise it
                // does nothing.
                storageFolder.mkdirs();

            } else {
                // Use the external storage location
                Configuration.externalStorageLocation = externalStorageLocation;
            }
        }

        // oldLocation is null on the first call, so no LibraryMoveEvent is posted then. After
        // that, any change of the resolved path posts one with the old and new paths.
        if (!Strings.isNullOrEmpty(oldLocation) && !oldLocation.equals(Configuration.externalStorageLocation)) {
            LibraryMoveEvent event = new LibraryMoveEvent(oldLocation, Configuration.externalStorageLocation);
            EventBus.getDefault().post(event);
        }

        // Are we external storage?
        storageIsNonDefault = !context.getFilesDir().getAbsolutePath().equals(Configuration.externalStorageLocation);
    }

    /**
     * get an int from the shared preferences (as its stored as a string) and if its not found use the default
     * @param preferences the shared preferences
     * @param name name of this int
     * @param defaultValue default value
     * @return the value
     */
    public static int getInt(SharedPreferences preferences, String name, int defaultValue) {
        try {
            // Numbers are stored as strings. A missing key parses the default's own text. A
            // non-numeric string such as "abc", or a value stored under another type, returns
            // defaultValue.
            return Integer.parseInt(preferences.getString(name, defaultValue + "" ));
        } catch (ClassCastException | NumberFormatException ex) {
            return defaultValue;
        }
    }

    /**
     * get a string from the shared preferences and if its not found use the default
     * @param preferences the shared preferences
     * @param name name of this String
     * @param defaultValue default value
     * @return the string value
     */
    public static String getString(SharedPreferences preferences, String name, String defaultValue) {
        try {
            // A stored empty string is treated like a missing key, so "" can never replace a
            // non-empty default. With a null default, both missing and empty values give null.
            return (Strings.isNullOrEmpty(preferences.getString(name, defaultValue)) ? defaultValue : preferences.getString(name, defaultValue));
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    /**
     * create a useful display name from the device model and serial
     * @return default display name
     */
    public static String defaultDisplayName() {
        String serial = Build.SERIAL;
        if (Strings.isNullOrEmpty(serial)) {
            return Build.MODEL + " Android Player";
        } else {
            return Build.MODEL + "-" + serial;
        }
    }

    /**
     * Builds the Action Bar Intent
     * @return the Intent
     */
    public static Intent buildActionIntent() {
        Intent actionIntent = new Intent();

        // if we only have an action then assume that is all thats required
        String[] actionAndExtras = actionBarIntent.split("\\|");
        // The format is "action|key,value". Only the first pair is used, and only its first two
        // comma parts. "A|k,v1,v2" gives action A with extra k=v1, and "A|k" adds no extra. An
        // empty actionBarIntent gives an empty action.
        actionIntent.setAction(actionAndExtras[0]);

        if (actionAndExtras.length > 1) {
            String[] extra = actionAndExtras[1].split(",");
            if (extra.length > 1) {
                actionIntent.putExtra(extra[0], extra[1]);
            }
        }

        return actionIntent;
    }
    // endregion

    // region Serialisation

    /**
     * Deserialise the Commands from settings
     * @param commandsString JSON based string of commands
     */
    public static ArrayList<Command> parseCommands(String commandsString) {
        try {
            // Any failure, including a malformed setting, is logged and replaced with an empty
            // list instead of being thrown.
            return new Gson().fromJson(commandsString, new TypeToken<ArrayList<Command>>(){}.getType());
        } catch (Exception e) {
            Timber.tag("Configuration")
                    .w("deserialiseCommands: unable to deserialize commands, e = %s", e.getMessage());

            return new ArrayList<>();
        }
    }

    /**
     * Deserialise the Tags from settings
     * @param tagsString JSON based string of tags
     */
    public static ArrayList<Tag> parseTags(String tagsString) {
        try {
            // This uses the same fallback as parseCommands: any failure is logged and gives an
            // empty list.
            return new Gson().fromJson(tagsString, new TypeToken<ArrayList<Tag>>(){}.getType());
        } catch (Exception e) {
            Timber.tag("Configuration")
                    .w("deserialiseTags: unable to deserialize tags, e = %s", e.getMessage());

            return new ArrayList<>();
        }
    }
    // endregion

    // region Getters

    /**
     * Find a command by its code
     * @param code the code for the command we are looking for
     * @return a Command
     */
    public static Command findCommand(String code) {
        // Commands must have been loaded first. Matching on code is exact and case-sensitive, and
        // a miss throws NoSuchElementException instead of returning null.
        for (Command command : commands) {
            if (command.code.equals(code)) {
                return command;
            }
        }

        throw new NoSuchElementException("Command not found");
    }

    /**
     * get the display name
     * @return the name of this display
     */
    public static String getDisplayName() {
        return Configuration.displayName;
    }

    /** @return The status text string */
    public static String getStatusText() {
        return statusText;
    }

    /**
     * get the screen shot request interval
     * @return the interval
     */
    public static int getScreenShotRequestInterval() {
        return Configuration.screenShotRequestInterval;
    }

    /**
     * Returns the Update End Time as a LocalDateTime
     * @return A LocalDateTime instance
     */
    public static LocalDateTime getUpdateEndTime() {
        try {
            // The value is expected as "HH:mm". Text with no colon or with non-numeric parts
            // throws inside the try and falls back to the 0,0 call.
            String[] hoursMinutes = Configuration.updateEndWindow.split(":");
            return new LocalDateTime().withTime(Integer.parseInt(hoursMinutes[0]), Integer.parseInt(hoursMinutes[1]), 0, 0);
        } catch (Exception e) {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    /**
     * Returns the Update Start Time as a LocalDateTime
     * @return A LocalDateTime instance
     */
    public static LocalDateTime getUpdateStartTime() {
        try {
            // This parses the same way as getUpdateEndTime and falls back on the same bad input.
            String[] hoursMinutes = Configuration.updateStartWindow.split(":");
            return new LocalDateTime().withTime(Integer.parseInt(hoursMinutes[0]), Integer.parseInt(hoursMinutes[1]), 0, 0);
        } catch (Exception e) {
            return new LocalDateTime().withTime(0, 0, 0, 0);
        }
    }

    /**
     * @return the mediaDirectory
     */
    public static String getMediaDirectory() {
        return mediaDirectory;
    }

    /**
     * get the window status
     * @return the window status
     */
    public static String getWindowStatus() { return windowStatus; }

    /** @return The full media path */
    public static String getMediaPath() { return mediaPath; }

    /**
     * get the server url
     * @return ServerUrl
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * the XMR network address
     * @return a string empty if there isn't one
     */
    public static String getXmrNetworkAddress() {
        return xmrNetworkAddress;
    }

    /** @return whether adspace is enabled */
    public static boolean isAdspaceEnabled() {
        return isAdspaceEnabled;
    }

    /** @return True if the log level is audit or debug */
    public static boolean isLogLevelVerbose() {
        // The match is case-sensitive, so "Debug" is not treated as verbose.
        return logLevel.equals("audit") || logLevel.equals("debug");
    }

    /**
     * Check now is between start time and end time.
     *  - Handles windows that span midnight
     */
    public static boolean isInsideUpgradeWindow() {
        LocalDateTime now = new LocalDateTime();
        LocalDateTime start = getUpdateStartTime();
        LocalDateTime end = getUpdateEndTime();

        boolean inWindow;

        // Equal start and end mean no window is configured, so the result is always true.
        if (start.compareTo(end) == 0) {
            // no window specified
            inWindow = true;
        } else if (start.isBefore(end)) {
            if (start.isBefore(now) && now.isBefore(end))
                inWindow = true;
            else
                inWindow = false;
        } else {
            if (!end.isBefore(now) || !now.isBefore(start))
                inWindow = true;
            else
                inWindow = false;
        }

        // windowStatus is rewritten on every call, so getWindowStatus reflects the most recent
        // check.
        if (inWindow) {
            windowStatus = "Inside Upgrade Window";
        } else {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            windowStatus = "Now: " + now.toString(formatter) + " not between " + start.toString(formatter) + " and " + end.toString(formatter);
        }

        return inWindow;
    }

    /** @return True if a max region count is set */
    public static boolean hasMaxRegions() {
        // Zero or any negative value means no limit.
        return maxRegionCount > 0;
    }

    /** @return True if in a sync group but not the Sync Lead */
    public static boolean isSyncFollower() {
        // True for any non-empty group other than "lead" in any case. isSyncLead covers
        // "lead" itself, so at most one of the two is true.
        return !Strings.isNullOrEmpty(syncGroup) && !syncGroup.equalsIgnoreCase("lead");
    }

    /** @return True if this is the Sync Lead */
    public static boolean isSyncLead() {
        return !Strings.isNullOrEmpty(syncGroup) && syncGroup.equalsIgnoreCase("lead");
    }

    /** @return True if exoplayer should be enabled */
    public static boolean useExoPlayer() {
        boolean defaultSelected = videoEngine.equalsIgnoreCase("default");
        boolean preferMediaCodecDecoders = PlatformFactory.isTpvDevice();
        boolean exoPlayerSelected = videoEngine.equals("exoplayer");
        // "default" matches in any case, but "exoplayer" only in lower case. With "default", the
        // result is true unless isTpvDevice() is true. Any other engine value gives false.
        return (defaultSelected && !preferMediaCodecDecoders || exoPlayerSelected);
    }

    /** @return True if multiple video decoders are enabled */
    public static boolean useMultipleVideoDecoders() {
        boolean decodersDisabled = videoDecoderMode.equalsIgnoreCase("off");
        boolean decodersDefault = videoDecoderMode.equalsIgnoreCase("default");
        boolean hasMultipleDecoders = PlatformFactory.isTpvDevice() || Build.MANUFACTURER.equalsIgnoreCase("Sony");
        // "off" always gives false, and any value other than "off" or "default" gives true.
        // "default" gives true only when neither the isTpvDevice() check nor the manufacturer
        // check matches.
        return !decodersDisabled && (!decodersDefault || !hasMultipleDecoders);
    }

    // endregion

    // region Misc

    /**
     * @return A string MD5 hash of the server url, server key and hardware key
     */
    public static String getConfigHash() {
        // The hash is cached until loadSettings clears it after a change of URL or keys. The three
        // values are joined without a separator and hashed in the platform default charset.
        if (Strings.isNullOrEmpty(configHash))
            configHash = Hashing.md5().hashString(serverUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();

        return configHash;
    }

    /**
     * @return the aggregationLevel from prefs
     */
    public static String getAggregationLevel() {
        return Configuration.aggregationLevel;
    }

    /**
     * Get full local server url with port
     * @return local server url
     */
    public static String getLocalServerUrl() {
        // The URL always points at localhost, regardless of embeddedServerAllowWan.
        return "http://localhost:" + Configuration.serverPort + "/";
    }

    //endregion
}
