package uk.org.galrivio.player;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.common.base.Strings;
import com.primaria.player.R;

import java.util.ArrayList;

import app.core.AboutDialogFragment;
import app.core.DisplayManager;
import app.core.FileManager;
import app.core.InfoScreenDialog;
import app.core.Layout;
import app.core.LayoutManager;
import app.core.Region;
import app.core.StatusReporter;
import app.core.SystemUiVisibilityListener;

import app.data.DatabaseHelper;
import app.log.LogEntry;

import app.dataconnector.Action;

import app.device.NetworkManager;
import app.device.PlatformFactory;
import app.device.SystemInfo;

import app.schedule.FlagState;


import log.FaultManager;
import log.FaultsType;
import timber.log.Timber;

import org.joda.time.DateTime;

import app.settings.Configuration;
import app.settings.LicenceState;

import app.tasks.DelayedRunnable;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;

/**
 * Show the playing layout.
 */
public class Player extends AppCompatActivity implements PasswordDialogFragment.PasswordDialogListener {
    public static final int DEFAULT_INT = 0;
    public StatusReporter statusReporter;
    public DisplayManager displayManager;
    /**
     * Acquired in onResume, released in onPause.
     */
    public PowerManager.WakeLock wakeLock;
    public NetworkReceiver networkReceiver;
    /**
     * Set by refreshTask and not cleared here. Once true, action bar modes 0 and 2 keep the bar
     * hidden even when the UI is shown.
     */
    public boolean uiHidden = false;
    public int trimCount = 0;
    public InfoScreenDialog infoDialog;

    public boolean infoDialogShown = false;

    /**
     * Created on the thread constructing the activity, the main thread, so refreshTask runs on the
     * UI thread.
     */
    public final Handler handler = new Handler();
    /**
     * 1000 ms only until onStart, which sets at least 5000 ms before onResume first posts
     * refreshTask.
     */
    public int refreshIntervalMs = 1000;
    /**
     * Re-posts itself, so while resumed the UI is hidden again every interval. With 5000 ms, a bar
     * shown 4 s into a cycle disappears about 1 s later.
     */
    public final Runnable refreshTask = new Runnable() {
        @Override
        public final void run() {
            // Hide the UI elements;
            uiHidden = true;
            setUiVisibility(false, false);

            Xibo.setActive(true);

            // Re-post
            handler.postDelayed(this, refreshIntervalMs);
        }
    };

    /**
     * Deal with a touch event
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN starts touch handling, so one gesture triggers at most one action. The
        // event always continues to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Process touch: run a matching touch action, otherwise dispatch the action bar intent,
     * otherwise show the UI.
     */
    private void handleTouch(MotionEvent ev) {
        // Are we touch enabled?
        if (displayManager != null && displayManager.running && Configuration.isTouchEnabled) {
            // Touch actions are considered only while the display manager runs with touch enabled.
            // Otherwise only the intent or UI fallback below applies.
            boolean touchHandled = false;

            // Do we have any overlays/widgets?
            final int overlayCount = displayManager.scheduledActions.size();

            // Any overlay layouts?
            final ArrayList<Layout> overlayLayouts = displayManager.overlayLayouts;

            // Is there a layout running?
            final LayoutManager layoutManager = displayManager.layoutManager;

            // && binds tighter than ||. Any scheduled action or overlay is enough; a layout counts
            // only when a layout manager exists and reports one running.
            if (overlayCount > 0 || !overlayLayouts.isEmpty() || layoutManager != null && layoutManager.isLayoutRunning()) {
                // Do any of the actions require this touch?
                for (Action action : displayManager.getActions()) {
                    // Actions with other trigger types never react to touches.
                    if (!action.triggerType.equals("touch"))
                        continue;

                    // Is the touch inside this action's region (an empty region matches everywhere)?
                    final Region touchRegion = action.region;
                    // A null region never matches.
                    if (touchRegion == null
                            || !(touchRegion.width == 0 && touchRegion.height == 0 || touchRegion.containsPoint(ev.getX(), ev.getY()))) {
                        // No.
                        continue;
                    }

                    // if the action is on a widget, then we should check to see if it
                    // was touched or not
                    if (action.source.equalsIgnoreCase("widget")) {
                        boolean foundWidget = false;

                        // Check the running layout.
                        int widgetId = action.sourceId;
                        // Widget ids are compared as strings. The running layout is searched
                        // first, and overlays only when it has no such widget at this point.
                        float touchX = ev.getX();
                        float touchY = ev.getY();

                        // Each widget is specified as the sourceId
                        if (layoutManager != null && layoutManager.currentLayout != null && layoutManager.currentLayout.isWidgetShowingAt("" + widgetId, touchX, touchY)) {
                            // This is in the running layout.
                            foundWidget = true;
                        } else {
                            // Check the overlays
                            for (Layout overlayLayout : overlayLayouts) {
                                if (overlayLayout.isWidgetShowingAt("" + widgetId, touchX, touchY)) {
                                    // Found the widget in one of the overlays
                                    foundWidget = true;
                                    break;
                                }
                            }

                            if (!foundWidget) {
                                // We move onto the next action because this action isn't on a widget we care about.
                                continue;
                            }
                        }
                    }

                    touchHandled = true;

                    // Execute the action
                    // Posted 20 ms ahead, so the action runs after this touch dispatch has
                    // returned, not inside it.
                    new Handler().postDelayed(
                            new DelayedRunnable(action, 13),
                            20);

                    // Only the first matching action runs.
                    break;
                }
            }

            // A handled touch neither broadcasts the action bar intent nor shows the system UI.
            if (touchHandled) {
                return;
            }
        }

        // Also reached when touch is off or nothing matched. In mode 2 with an intent set, the
        // broadcast replaces showing the UI; if it throws, the UI is shown instead.
        if (Configuration.actionBarMode == 2 && !Strings.isNullOrEmpty(Configuration.actionBarIntent)) {
            // Not handled by an action, dispatch an intent
            try {
                sendBroadcast(Configuration.buildActionIntent());
                return;
            } catch (Exception e) {
                ErrorReporter.report(new LogEntry(getApplicationContext(), 1, "onSystemUiVisibilityChange", "Unable to dispatch action bar intent. E = " + e.getMessage()), true);
            }
        }

        // Show the system UI
        setUiVisibility(true, false);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        Timber.tag("XFA:Player").d("dispatchKeyEvent: %s", event.getKeyCode());

        // The key action is not checked, so key-down and key-up are each judged by whether the bar
        // is showing at that moment. Without an action bar every OK event is consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Swallow a press of the OK button and show the action bar,
            // unless the action bar is already showing.
            ActionBar actionBar = getSupportActionBar();
            boolean actionBarVisible = false;
            if (actionBar != null) {
                actionBarVisible = actionBar.isShowing();
            }
            if (actionBarVisible) {
                return super.dispatchKeyEvent(event);
            } else {
                setUiVisibility(true, true);
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets the desired visibility of the UI elements
     *
     * @param desiredVisibility show (true) or hide (false) the UI elements
     * @param isActionBarOnly Is this action bar only?
     */
    public final void setUiVisibility(boolean desiredVisibility, boolean isActionBarOnly) {
        Timber.tag("XFA:Player").d("setUiVisibility: desired = %s, isActionBarOnly = %s", desiredVisibility, isActionBarOnly);

        int systemUiVisibility = 0;

        // Action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // Modes 0 and 2 differ from the others only once uiHidden is set: then the bar stays
            // hidden whatever is asked.
            int actionBarMode = Configuration.actionBarMode;
            if (actionBarMode == 1) {
                // Visible or hidden depending on the visibility flag.
                if (desiredVisibility) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            } else if (actionBarMode == 0 || actionBarMode == 2) {
                // Once the UI has been hidden, keep the action bar hidden
                if (uiHidden) {
                    actionBar.hide();
                } else if (desiredVisibility) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            } else {
                // Any other setting: visible or hidden depending on the visibility flag.
                if (desiredVisibility) {
                    actionBar.show();
                } else {
                    actionBar.hide();
                }
            }
        }

        // Action-bar-only requests leave the system bars as they are.
        if (!isActionBarOnly) {
            // System bar
            if (desiredVisibility) {
                systemUiVisibility = 0;
            } else {
                // Without IMMERSIVE, the first touch brings the navigation bar back and clears
                // HIDE_NAVIGATION. With it, the bar stays hidden until an edge swipe, so touches
                // reach the layout.
                systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

                // Touch enabled?
                if (Configuration.isTouchEnabled)
                    systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            }
            Timber.tag("XFA:Player").d("setUiVisibility: calling setSystemUiVisibility with %s", systemUiVisibility);
            getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Must come before setContentView, or Android throws. With the overlay feature the action
        // bar floats over the content, so showing or hiding it does not resize the layout.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            // The mask below limits the change to DISPLAY_SHOW_HOME; other display options are
            // kept.
            actionbar.setIcon(R.drawable.icon);

            // Show the home icon
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        }

        setContentView(R.layout.main);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps only the CPU running. The window flag below keeps the screen
        // on.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Make full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View content = findViewById(R.id.main_layout);
        content.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));

        // Set up or restore the settings.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // True on television or leanback devices.
        PlatformFactory.isTelevision = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        // Runs after setDefaultValues, so preference defaults are stored before settings are read.
        // With readAgain false, defaults never overwrite stored values.
        Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext(), false);

        // Fault init
        // The instance is static, so stored faults load once per process. A missing key reads as
        // "[]". A parse failure is logged and the new instance is kept.
        if (FaultManager.instance == null) {
            FaultManager.instance = new FaultManager();
            try {
                String faultsJson = this.getApplicationContext().getSharedPreferences("FAULTS", Context.MODE_PRIVATE).getString("faults", "[]");
                FaultManager faultManager = FaultManager.instance;
                faultManager.faults = faultManager.gson.fromJson(faultsJson, new FaultsType().getType());
            } catch (Exception e) {
                Timber.tag("FaultManager").e("Unable to initialise faults. e: %s", e.getMessage());
            }
        }

        super.onCreate(bundle);
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        Timber.tag("XFA:Player").d("onDestroy");

        // Registered on the application context in onStart, so it must be unregistered on that
        // same context. Clearing it lets a later onStart register again.
        if (this.networkReceiver != null) {
            getApplicationContext().unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }

        PlatformFactory.getInstance(getApplicationContext()).destroy();

        // Close the database connection
        try {
            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
            // Closed and cleared under the helper's monitor, so code synchronised on it sees
            // either an open database or null. Any failure is ignored so super.onDestroy still
            // runs.
            synchronized (databaseHelper) {
                SQLiteDatabase database = databaseHelper.database;
                if (database != null && database.isOpen()) {
                    databaseHelper.database.close();
                }
                databaseHelper.database = null;
            }
        } catch (Exception e) {
            // Unable to close
        }

        super.onDestroy();
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        Timber.tag("XFA:Player").d("onKeyUp: %s", keyCode);

        // Keyboard shortcuts
        switch (keyCode) {
            // Shortcuts pass the menu ids, so the same password rules and dialog routing apply as
            // for the menu.
            case KeyEvent.KEYCODE_C:
                // Open the connect wizard
                openConnectWizard(R.id.connectWizard);
                return true;

            case KeyEvent.KEYCODE_S:
                openSettings(R.id.settings);
                return true;

            case KeyEvent.KEYCODE_I:
                toggleInfoDialog();
                return true;

            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public final void onPause() {
        // Releasing an unheld wake lock throws, hence the isHeld check. The lock counts references
        // by default, so each acquire in onResume needs this one release.
        Timber.tag("XFA:Player").d("onPause");

        // Release the wake lock
        if (this.wakeLock.isHeld())
            this.wakeLock.release();

        Xibo.setActive(false);

        // Remove the refresh task
        handler.removeCallbacks(refreshTask);

        super.onPause();
    }

    /*
     * Called when the player returns to the foreground
     */
    @Override
    public final void onResume() {
        Timber.tag("XFA:Player").d("onResume");

        // Re-acquire the wake lock
        this.wakeLock.acquire();

        // The first hide comes refreshIntervalMs after resuming. onPause removes the task, so it
        // never runs while paused.
        Xibo.setActive(true);

        // Hide the UI after a period
        handler.postDelayed(refreshTask, refreshIntervalMs);

        super.onResume();
    }

    /*
     * Called when the player starts
     */
    @Override
    public final void onStart() {
        // onStart runs before onResume, so this interval is set before the first post. A display
        // duration of 3 gives max(3, 5) * 1000 = 5000 ms; 12 gives 12000 ms.
        Timber.tag("XFA:Player").d("onStart");

        // Refresh interval from the action bar display duration, at least 5 seconds.
        refreshIntervalMs = (Math.max(Configuration.actionBarDisplayDuration, 5)) * 1000;

        // Request the screen orientation
        final int orientation = Configuration.orientation;
        // Values are ActivityInfo constants. Unspecified leaves the orientation alone; any other
        // value falls back to landscape.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;

                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }

        // Set up the network manager to track the connectivity state
        NetworkManager.trackNetworkState(getApplicationContext());

        // Set up a broadcast receiver to capture network changes
        if (this.networkReceiver == null) {
            // Registered once and kept through onStop; only onDestroy unregisters it.
            this.networkReceiver = new NetworkReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getApplicationContext().registerReceiver(this.networkReceiver, intentFilter);
        }

        // Turn off ADB unless prevented.
        if (PlatformFactory.isLegacyDscs() && !Configuration.preventDisableAdb) {
            // runShell reports command failure in its result, which is not inspected here. The
            // catch covers only exceptions escaping it.
            try {
                DeviceAdmin.runShell(getApplicationContext(), "settings put global adb_enabled 0");
            } catch (final Exception e) {
                Timber.tag("XFA:Player").e("onStart: unable to turn of ADB, e = %s", e.getMessage());
            }
        }

        // Without a server address, open the connect wizard
        if (Strings.isNullOrEmpty(Configuration.serverAddress)) {
            // Without a server address no alarms are scheduled and no display manager is created.
            Intent wizardIntent = new Intent(this, CmsConnectActivity.class);
            startActivity(wizardIntent);
        } else {
            //schedule middleware
            HeartBeatReceiver.scheduleAlarm(getApplicationContext(), 5 * 60 * 1000);
            // Alarms are armed on every start with a server address. The heartbeat above is 5 * 60
            // * 1000 = 300000 ms ahead, and this call replaces any pending XMDS alarm.
            XmdsServiceReceiver.scheduleAlarm(getApplicationContext());
            LicenceServiceReceiver.scheduleAlarm(getApplicationContext(), 60);

            // Start the player
            displayManager = new DisplayManager(this);
            // A new DisplayManager is created on each start; onStop stops the previous one.
            this.statusReporter = new StatusReporter(getApplicationContext(), this.displayManager);

            // A failed date/time check is ignored so startup continues.
            if (Configuration.checkDateTimeOnStart) {
                try {
                    LicenceState.assertSensibleDateTime(getApplicationContext());
                } catch (Exception e) {
                    // Ignore
                }
            }

            // Write a log line
            Timber.tag("XFA:Player").i("onStart: Application started at %s", new DateTime());
            // A Power Cycle entry follows when uptime is under 1000 * 60 * 10 = 600000 ms.
            // uptimeMillis does not advance during deep sleep.
            ErrorReporter.report(new LogEntry(getApplicationContext(), "App Start", "both", null, "Application started"), true);

            // If the app started shortly after boot, log a Power Cycle
            if (SystemClock.uptimeMillis() < (1000L * 60L * 10L)) {
                // we've booted in the last 10 mins - assume its a power cycle.
                ErrorReporter.report(new LogEntry(getApplicationContext(), "Power Cycle", "both", null, "Assumed power cycle, app started on boot"), true);
            }

            // If FileManager.initialise throws, the display manager is not started, though the
            // alarms above are already armed.
            try {
                FileManager.initialise();

                this.displayManager.start();

            } catch (Exception ex) {
                // Unable to start the display manager.
                Timber.tag("XFA:Player").e("onStart: Unable to start display manager, e: %s", ex.getMessage());
            }
        }

        super.onStart();
    }

    /*
     * Called when the player stops
     */
    @Override
    public final void onStop() {
        Timber.tag("XFA:Player").d("onStop");

        try {
            // Failures are reported, not rethrown, so super.onStop always runs.
            if (this.displayManager != null)
                this.displayManager.stop();
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(getApplicationContext(), "XFA:Player", "Error stopping Display Manager"), true);
        }

        super.onStop();
    }

    @Override
    public final void onTrimMemory(int level) {
        // COMPLETE is 80 and RUNNING_CRITICAL is 15. The other levels, UI_HIDDEN (20), BACKGROUND
        // (40) and MODERATE (60) among them, take the last branch.
        if (level >= TRIM_MEMORY_COMPLETE) {
            // We are about to kick the app out of memory
            Timber.tag("XFA:Player").e("onTrimMemory: level %s", level);

            // Fault and then revert the layout to splash.
            FaultManager.report("onLowMemory", 1002, 60, "Memory critical - reverting to splash screen");

            EventBus.getDefault().post(new FlagState(0));
        } else if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            // We are running very low on memory
            // Log an error
            Timber.tag("XFA:Player").e("onTrimMemory: level %s", level);
            FaultManager.report("onTrimMemory", 1001, 300, "Memory running critically low - android will terminate background processes");

        } else {
            // The 11th low-level call logs memory figures and resets the count, so figures appear
            // once per 11 calls.
            trimCount++;
            if (trimCount > 10) {
                // Add an entry to the system logs to track memory usage
                final SystemInfo systemInfo = SystemInfo.collect(getApplicationContext());
                Timber.tag("XFA:Player").i("onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s", level, systemInfo.maxMemory, systemInfo.totalMemory, systemInfo.availableMemory, systemInfo.freeMemory);
                trimCount = 0;
            } else {
                Timber.tag("XFA:Player").d("onTrimMemory: level %s", level);
            }
        }
    }

    /*
     * Called when an options menu item is selected
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Various menu items
        if  (id == R.id.settings) {
            openSettings(id);
        } else if (id == R.id.connectWizard) {
            openConnectWizard(id);
        } else if (id == R.id.status) {
            toggleInfoDialog();
        } else if (id == R.id.about) {
            AboutDialogFragment aboutScreen = new AboutDialogFragment();
            aboutScreen.show(getFragmentManager(), "AboutScreenDialog");
        } else if (id == R.id.licence_check) {
            // An empty settings password means no prompt; the password must not be null.
            if (Configuration.settingsPassword.isEmpty()) {
                // Display the Licence Check
                Intent licenceIntent = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(licenceIntent);
            } else { // Display a dialog where the user can enter the correct password
                openPasswordDialog(id);
            }
        } else if (id == R.id.hide_nav) {
            setUiVisibility(false, false);
        } else if (id == R.id.system_menu) {
            // Display Android Settings if there is no password set.
            if (Configuration.settingsPassword.isEmpty()) {
                // 15 minutes
                HeartBeatReceiver.scheduleAlarm(getApplicationContext(), 15 * 60 * 1000);
                // The heartbeat is armed 15 * 60 * 1000 = 900000 ms ahead before Android settings
                // open.
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            } else {
                // Prompt for password
                openPasswordDialog(id);
            }
        } else {
            // Unhandled ids go to the superclass; every handled id returns true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public final void openConnectWizard(int id) {
        if (Configuration.settingsPassword.isEmpty()) {
            // Display connect wizard
            Intent connectIntent = new Intent(getApplicationContext(), CmsConnectActivity.class);
            startActivity(connectIntent);
        } else {
            openPasswordDialog(id);
        }
    }

    public final void openSettings(int id) {
        if (Configuration.settingsPassword.isEmpty()) {
            // Display Xibo settings
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
        } else { // Display a dialog where the user can enter the correct password
            openPasswordDialog(id);
        }
    }

    private void openPasswordDialog(int id) {
        PasswordDialogFragment dialog = new PasswordDialogFragment();
        // The menu id travels with the dialog so onPasswordEntered knows which screen to open.
        dialog.menuItemId = id;
        dialog.show(getFragmentManager(), "SettingsPasswordDialog");
    }

    public final void toggleInfoDialog() {
        // A dialog already marked dismissed is replaced by a new one rather than dismissed again.
        if (infoDialogShown && infoDialog != null && !infoDialog.dismissed) {
            infoDialog.dismiss();

            infoDialog = null;
            infoDialogShown = false;
        } else {
            infoDialog = new InfoScreenDialog();
            // statusReporter is null until onStart has run with a server address.
            infoDialog.statusReporter = statusReporter;
            infoDialog.show(getFragmentManager(), "InfoScreenDialog");
            infoDialogShown = true;
        }
    }

    @Override
    public final void onPasswordEntered(PasswordDialogFragment dialog, String enteredPassword) {
        // Exact, case-sensitive match; a wrong password does nothing. Only ids that can reach
        // openPasswordDialog are handled.
        if (enteredPassword.equals(Configuration.settingsPassword)) {
            int id = dialog.menuItemId;
            if (id == R.id.settings) {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
            } else if (id == R.id.licence_check) {
                Intent licenceIntent = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(licenceIntent);
            } else if (id == R.id.connectWizard) {
                Intent connectIntent = new Intent(getApplicationContext(), CmsConnectActivity.class);
                startActivity(connectIntent);
            } else if (id == R.id.system_menu) {
                // 15 minutes
                HeartBeatReceiver.scheduleAlarm(getApplicationContext(), 15 * 60 * 1000);
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            }
        }
    }

    @Override
    public final void onPasswordCancelled() {
        // Do nothing
    }
}
