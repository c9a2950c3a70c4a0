/*
 * Builds the device settings screen from one of two preference layouts, picked by the XMDS
 * version, and hides each option whose R.bool flag is false. Clicks on action entries post request
 * events on the default EventBus. The onEvent handlers here run the su check, the root CA check,
 * the library move and the configuration backup off the main thread. They post TitleHolder,
 * TagHolder or TextHolder results, which the main-thread handlers write into preference summaries.
 * Handlers receive events only between onStart and onStop. The splash image is chosen through a
 * system picker and copied into app storage, and its checksum is recorded.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.primaria.player.R;

import java.io.File;
import java.io.IOException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.device.PlatformFactory;
import timber.log.Timber;
import app.schedule.BackupRequestEvent;
import app.schedule.LeRootCaCheckEvent;
import app.schedule.LibraryMoveEvent;
import app.schedule.ReloadEvent;
import app.schedule.SuCheckRequestEvent;
import app.schedule.TagHolder;
import app.schedule.TextHolder;
import app.schedule.TitleHolder;
import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.RequiredFile;
import app.storage.StorageOption;
import app.tasks.ContextTask;
import app.tasks.DeviceRefreshTask;
import app.log.LogEntry;
import app.util.ActionLogFormatter;
import app.web.LetsEncryptRootCaInstaller;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;

public final class SettingsFragment extends PreferenceFragment
{
    /**
     * Queries the content resolver for the MediaStore DATA column of the URI and returns that
     * column from the first row. The cursor is closed in the finally block whenever the query
     * returned one. Returns null when the query gives no cursor, and the caller then keeps the
     * URI's own path.
     */
    public final String getPathFromUri(Uri uri)
    {
        String[] projection = {
            MediaStore.Images.Media.DATA
        };

        Cursor  cursor = getActivity()
            .getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null)
        {
            try
            {
                int columnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                cursor.moveToFirst();

                return cursor.getString(columnIndex);
            }
            finally
            {
                cursor.close();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Receives the result of the splash image picker, which is started with request code 1.
     * Results for any other request code fall through the switch untouched.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case (1):
                String path;

                try
                {
                    // A cancelled or failed pick stores an empty splash file name and returns
                    // before any stored file is touched.
                    if (resultCode != Activity.RESULT_OK)
                    {
                        SharedPreferences appPrefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());

                        SharedPreferences.Editor editor = appPrefs.edit();

                        editor.putString("splashScreenReplacement", "");
                        editor.commit();

                        return;
                    }

                    Uri selectedImageUri = data.getData();

                    // Starts from the URI's path and replaces it with the media store file path
                    // when one is found. Any exception here, such as null result data, leaves the
                    // copy step out.
                    path = selectedImageUri.getPath();
                    String imagePath = this.getPathFromUri(selectedImageUri);

                    if (imagePath != null)
                    {
                        path = imagePath;
                    }
                }
                catch (Exception e)
                {
                    // A selection that cannot be read is ignored
                    break;
                }

                try
                {
                    Context context = getActivity().getApplicationContext();

                    // Save away the splash screen
                    FileManager fileManager = FileManager.getInstance(context);

                    File newSplash = new File(path);
                    String storeName = newSplash.getName();

                    // Configuration holds the name of the splash currently in storage. When it is
                    // non-empty, that file and its checksum entry are removed first so the old
                    // image is not left recorded.
                    if (!Configuration.splashScreenReplacement.equals(""))
                    {
                        File oldSplash = FileManager.getStoredFile(
                            context,
                            Configuration.splashScreenReplacement
                        );

                        oldSplash.delete();
                        fileManager.removeChecksum(oldSplash.getName());
                    }

                    File storedFile = FileManager.getStoredFile(context, storeName);

                    // The copy keeps the picked file's own name. The checksum is computed on the
                    // copy, and save writes the checksum table before the preference is pointed at
                    // the new name.
                    Files.copy(newSplash, storedFile);

                    // Calculate the checksum
                    String md5 = RequiredFile.md5Of(storedFile);

                    fileManager.putChecksum(storeName, md5);
                    fileManager.save(context);

                    // Store the filename in preferences
                    SharedPreferences appPrefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());

                    SharedPreferences.Editor editor = appPrefs.edit();

                    editor.putString("splashScreenReplacement", storeName);
                    editor.commit();
                }
                catch (Exception e)
                {
                    // Reporting can throw as well, for example when the fragment is detached and
                    // getActivity returns null, so that second failure is swallowed.
                    try
                    {
                        LogEntry entry = new LogEntry(
                            getActivity().getApplicationContext(),
                            "XFA:SettingsFragment",
                            "Unable to save splash screen file"
                        );

                        ErrorReporter.report(entry, true);
                    }
                    catch (Exception e2)
                    {
                        // Nothing we can do but swallow this exception and try to
                        // continue.
                    }
                }

                break;
        }
    }

    /**
     * Versions above 3 load the v4 layout with no further hiding of licence or CMS entries. Lower
     * versions load the legacy layout and hide each licence and CMS entry whose flag is off. The
     * storage, splash and debug handling below runs for every version.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();

        if (LicenceState.getXmdsVersion(getActivity().getApplicationContext(), true) > 3)
        {
            this.addPreferencesFromResource(R.xml.preferences_v4);
        }
        else
        {
            this.addPreferencesFromResource(R.xml.preferences);

            PreferenceCategory licPrefs = (PreferenceCategory) this.getPreferenceScreen()
                .findPreference("pref_cat_lic");

            // When the email entry is shown, its changes go through a LicenceCodeChangeListener
            // bound to this fragment.
            if (!resources.getBoolean(R.bool.prefs_email_address_enabled))
            {
                ActionLogFormatter.hidePreference(this, "emailAddress", licPrefs);
            }
            else
            {
                ((EditTextPreference) this.getPreferenceManager().findPreference("emailAddress"))
                    .setOnPreferenceChangeListener(new LicenceCodeChangeListener(this));
            }

            if (!resources.getBoolean(R.bool.prefs_password_enabled))
            {
                ActionLogFormatter.hidePreference(this, "settingsPassword", licPrefs);
            }

            PreferenceCategory cmsPrefs = (PreferenceCategory) this.getPreferenceScreen()
                .findPreference("pref_cat_cms");

            if (!resources.getBoolean(R.bool.prefs_display_name_enabled))
            {
                ActionLogFormatter.hidePreference(this, "displayName", cmsPrefs);
            }
            else
            {
                EditTextPreference displayName = (EditTextPreference) this.getPreferenceScreen()
                    .findPreference("displayName");

                // An empty display name is seeded with Build.MODEL, so the field starts with the
                // device model rather than blank.
                if (Strings.isNullOrEmpty(displayName.getText()))
                {
                    displayName.setText(Build.MODEL);
                }
            }

            if (!resources.getBoolean(R.bool.prefs_collection_interval_enabled))
            {
                ActionLogFormatter.hidePreference(this, "collectInterval", cmsPrefs);
            }
            else
            {
                ((ListPreference) this.getPreferenceManager().findPreference("collectInterval"))
                    .setOnPreferenceChangeListener(new LicenceIntervalChangeListener(this));
            }

            if (!resources.getBoolean(R.bool.prefs_cms_address_enabled))
            {
                ActionLogFormatter.hidePreference(this, "serverAddress", cmsPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_cms_key_enabled))
            {
                ActionLogFormatter.hidePreference(this, "serverKey", cmsPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_cms_hardware_key_enabled))
            {
                ActionLogFormatter.hidePreference(this, "hardwareKey", cmsPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_stats_enabled_enabled))
            {
                ActionLogFormatter.hidePreference(this, "statsEnabled", cmsPrefs);
            }
        }

        PreferenceCategory storePrefs = (PreferenceCategory) this.getPreferenceScreen()
            .findPreference("pref_cat_store");

        if (!resources.getBoolean(R.bool.prefs_external_storage_location_enabled))
        {
            ActionLogFormatter.hidePreference(this, "externalStorageLocation", storePrefs);
        }
        else
        {
            Context context = getActivity().getApplicationContext();

            // Rebuild the list of storage locations: internal storage first, then each writable external one
            synchronized (StorageRegistry.class)
            {
                // The shared list is cleared and refilled while holding the StorageRegistry class
                // lock, so any reader that locks the same class never sees it half built.
                ArrayList<StorageOption> storageOptions = StorageRegistry.storageOptions;

                storageOptions.clear();

                File filesDir = context.getFilesDir();

                StorageOption internal = new StorageOption();
                // Percentage of free space, rounded to a whole number. For example, 3 GB free of
                // 12 GB gives 0.25 * 100 = 25, and the label reads "Internal Storage: 25% free.".
                internal.label = "Internal Storage: "
                    + Math.round((double) filesDir.getFreeSpace() / filesDir.getTotalSpace() * 100.0) + "% free.";
                internal.path = filesDir.getAbsolutePath();

                storageOptions.add(internal);

                // getExternalFilesDirs may return null entries for volumes that are not available.
                // Those, and any location that is not mounted, not a directory or not writable,
                // are reported at level 2 and left out of the list.
                for (File location : context.getExternalFilesDirs(null))
                {
                    if (location != null && Environment.getStorageState(location).equals("mounted")
                        && location.isDirectory() && location.canWrite())
                    {
                        StorageOption external = new StorageOption();
                        // The app-specific suffix "/Android/data/<package>/files" is cut from the
                        // label so only the volume root shows. For example,
                        // "/storage/X/Android/data/<package>/files" with 40% free becomes
                        // "External Storage /storage/X: 40% free.".
                        external.label = "External Storage " + location.getAbsolutePath()
                            .replace("/Android/data/" + LicenceState.getPackageName(context) + "/files", "") + ": "
                            + Math.round((double) location.getFreeSpace() / location.getTotalSpace() * 100.0) + "% free.";
                        external.path = location.getAbsolutePath();

                        StorageRegistry.storageOptions.add(external);
                    }
                    else
                    {
                        ErrorReporter.report(new LogEntry(
                            context,
                            2,
                            "XFA:StorageOptions",
                            "Ignoring un-writable point: "
                                + (location == null ? "Null location from getExternalFilesDirs()"
                                : location.getAbsolutePath())
                        ), true);
                    }
                }

                // Called inside the lock, after the list is complete.
                StorageRegistry.reportOptions(context);
            }

            ListPreference storageLocationPref = (ListPreference) this.getPreferenceScreen()
                .findPreference("externalStorageLocation");

            // Entries and entry values are filled from the same list in the same order, so the
            // label at index i belongs to the path at index i. The preference stores the path as
            // its value.
            ArrayList<StorageOption> storageOptions = StorageRegistry.storageOptions;

            int index = 0;

            String[] options = new String[storageOptions.size()];

            for (StorageOption storageOption : storageOptions)
            {
                options[index++] = storageOption.label;
            }

            storageLocationPref.setEntries(options);

            index = 0;
            options = new String[storageOptions.size()];

            for (StorageOption storageOption : storageOptions)
            {
                options[index++] = storageOption.path;
            }

            storageLocationPref.setEntryValues(options);
        }

        if (!resources.getBoolean(R.bool.prefs_replace_splash_enabled))
        {
            ActionLogFormatter.hidePreference(this, "splashScreenReplacement", storePrefs);
        }
        else
        {
            Preference myPref = this.getPreferenceManager().findPreference(
                "splashScreenReplacement"
            );

            // Opens a chooser for any image type. The result comes back to onActivityResult.
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);

                    Intent chooser = Intent.createChooser(intent, "Select Image");
                    // Request code 1 must match the case in onActivityResult, or the chosen image
                    // is ignored.
                    startActivityForResult(chooser, 1);

                    return true;
                }
            });
        }

        // At version 4 and above, only the hardware key is checked in the store category. Lower
        // versions check the display and update window options instead.
        if (LicenceState.getXmdsVersion(getActivity().getApplicationContext(), true) >= 4)
        {
            if (!resources.getBoolean(R.bool.prefs_cms_hardware_key_enabled))
            {
                ActionLogFormatter.hidePreference(this, "hardwareKey", storePrefs);
            }
        }
        else
        {
            if (!resources.getBoolean(R.bool.prefs_orientation_enabled))
            {
                ActionLogFormatter.hidePreference(this, "orientation", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_start_on_boot_enabled))
            {
                ActionLogFormatter.hidePreference(this, "startOnBoot", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_action_bar_mode_enabled))
            {
                ActionLogFormatter.hidePreference(this, "actionBarMode", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_action_bar_duration_enabled))
            {
                ActionLogFormatter.hidePreference(this, "actionBarDisplayDuration", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_prefs_screen_dimensions_enabled))
            {
                ActionLogFormatter.hidePreference(this, "screenDimensions", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_expire_modified_layouts_enabled))
            {
                ActionLogFormatter.hidePreference(this, "expireModifiedLayouts", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_update_start_time_enabled))
            {
                ActionLogFormatter.hidePreference(this, "updateStartWindow", storePrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_update_end_time_enabled))
            {
                ActionLogFormatter.hidePreference(this, "updateEndWindow", storePrefs);
            }
        }

        PreferenceCategory debugPrefs = (PreferenceCategory) this.getPreferenceScreen()
            .findPreference("pref_cat_debug");

        if (!resources.getBoolean(R.bool.prefs_check_su_enabled))
        {
            ActionLogFormatter.hidePreference(this, "checkSu", debugPrefs);
        }
        else
        {
            this.findPreference("checkSu").setOnPreferenceClickListener(new SuCheckClickListener());
        }

        if (!resources.getBoolean(R.bool.prefs_check_lerootca_enabled))
        {
            ActionLogFormatter.hidePreference(this, "checkLeRootCa", debugPrefs);
        }
        else
        {
            this.findPreference("checkLeRootCa").setOnPreferenceClickListener(new LicenceInfoClickListener());
        }

        if (!resources.getBoolean(R.bool.prefs_install_with_adb_enabled))
        {
            ActionLogFormatter.hidePreference(this, "installWithAdb", debugPrefs);
        }

        if (!resources.getBoolean(R.bool.prefs_check_datetime_on_start_enabled))
        {
            ActionLogFormatter.hidePreference(this, "checkDateTimeOnStart", debugPrefs);
        }

        if (!resources.getBoolean(R.bool.prefs_restart_wifi_on_connection_failure_enabled))
        {
            ActionLogFormatter.hidePreference(this, "restartWifiOnConnectionFailure", debugPrefs);
        }

        // These debug entries are checked only at exactly version 3. At any other version they
        // stay as the loaded layout defines them.
        if (LicenceState.getXmdsVersion(getActivity().getApplicationContext(), true) == 3)
        {
            if (!resources.getBoolean(R.bool.prefs_auto_restart_enabled))
            {
                ActionLogFormatter.hidePreference(this, "autoRestart", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_start_on_boot_delay_enabled))
            {
                ActionLogFormatter.hidePreference(this, "startOnBootDelay", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_debug_blacklist_video_enabled))
            {
                ActionLogFormatter.hidePreference(this, "blacklistVideo", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_store_html_on_internal_storage_enabled))
            {
                ActionLogFormatter.hidePreference(this, "storeHtmlOnInternal", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_max_log_age_enabled))
            {
                ActionLogFormatter.hidePreference(this, "maxLogAge", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_screenshot_intent_enabled))
            {
                ActionLogFormatter.hidePreference(this, "screenShotIntent", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_webview_plugin_state_enabled))
            {
                ActionLogFormatter.hidePreference(this, "webViewPluginState", debugPrefs);
            }

            if (!resources.getBoolean(R.bool.prefs_hardware_accelerate_webview_state_enabled))
            {
                ActionLogFormatter.hidePreference(this, "hardwareAccelerateWebViewMode", debugPrefs);
            }
        }

        // The backup entry is shown only when its flag is on and the platform is legacy DSCS.
        // Otherwise it is hidden.
        if (!resources.getBoolean(R.bool.prefs_backup_config_enabled) || !PlatformFactory.isLegacyDscs())
        {
            ActionLogFormatter.hidePreference(this, "backup", debugPrefs);
        }
        else
        {
            this.findPreference("backup").setOnPreferenceClickListener(new ActionClickListener());
        }

        // The same two conditions as the backup entry decide whether preventDisableAdb stays
        // visible.
        if (!resources.getBoolean(R.bool.prefs_prevent_disable_adb_enabled) || !PlatformFactory.isLegacyDscs())
        {
            ActionLogFormatter.hidePreference(this, "preventDisableAdb", debugPrefs);
        }
    }

    /**
     * Runs on an EventBus async thread after SuCheckClickListener posts the request. A build
     * flagged as system uid reports shell access without probing for root. Otherwise RootAccess
     * decides between the available and not-available strings. The answer goes back as a
     * TitleHolder for the main-thread handler.
     */
    @SuppressWarnings("unused")
    public void onEventAsync(final SuCheckRequestEvent event)
    {
        if (getResources().getBoolean(R.bool.is_system_uid))
        {
            EventBus.getDefault().post(new TitleHolder(getString(R.string.pref_sh_available)));
        }
        else if (app.root.RootAccess.isAvailable())
        {
            EventBus.getDefault().post(new TitleHolder(getString(R.string.pref_su_available)));
        }
        else
        {
            EventBus.getDefault().post(new TitleHolder(getString(R.string.pref_su_not_available)));
        }
    }

    /**
     * Queues a ContextTask and then a DeviceRefreshTask on the error reporter's executor. Each
     * task gets the same reporter.
     */
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(final ReloadEvent event)
    {
        ContextTask contextTask = new ContextTask(getActivity().getApplicationContext());
        ErrorReporter reporter = ErrorReporter.instance;
        contextTask.reporter = reporter;
        reporter.executor.execute(contextTask);

        DeviceRefreshTask refreshTask = new DeviceRefreshTask(getActivity().getApplicationContext());
        refreshTask.reporter = reporter;
        reporter.executor.execute(refreshTask);
    }

    /**
     * Writes the su check result into the checkSu summary. findPreference returns null when the
     * screen has no such entry, and the resulting NullPointerException is ignored.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TitleHolder msg)
    {
        try
        {
            this.findPreference("checkSu").setSummary(msg.title);
        }
        catch (NullPointerException e)
        {
            // do nothing
        }
    }

    /**
     * Registered while started, so the checks still answer after the screen comes back, e.g. from
     * the splash image picker.
     */
    @Override
    public final void onStart()
    {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters before super.onStop, so handlers stop receiving events once the fragment is no
     * longer started.
     */
    @Override
    public final void onStop()
    {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Writes the root CA check result into the checkLeRootCa summary. A missing entry is ignored
     * in the same way as for checkSu.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TagHolder msg)
    {
        try
        {
            this.findPreference("checkLeRootCa").setSummary(msg.tag);
        }
        catch (NullPointerException e)
        {
            // do nothing
        }
    }

    /**
     * Shows the backup outcome from onEventAsync(BackupRequestEvent) in the backup entry's
     * summary.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(TextHolder msg)
    {
        try
        {
            this.findPreference("backup").setSummary(msg.text);
        }
        catch (NullPointerException e)
        {
            // swallow exceptions from potentially no Preference in this Fragment
        }
    }

    /**
     * Installs the root CA only when the reachability check returns false, then reports
     * "installed". Otherwise it reports "available". Any exception's message becomes the summary
     * instead, and it is also logged at info level.
     */
    @SuppressWarnings("unused")
    public void onEventAsync(LeRootCaCheckEvent event)
    {
        try
        {
            LetsEncryptRootCaInstaller installer = new LetsEncryptRootCaInstaller(
                getActivity().getApplicationContext()
            );

            if (!LetsEncryptRootCaInstaller.canReachLetsEncrypt())
            {
                installer.install();

                EventBus.getDefault().post(new TagHolder(
                    getString(R.string.pref_lerootca_installed)
                ));
            }
            else
            {
                EventBus.getDefault().post(new TagHolder(
                    getString(R.string.pref_lerootca_available)
                ));
            }
        }
        catch (Exception e)
        {
            Timber.tag("XFA:SettingsFragment").i(
                "Error checking LetsEncrypt Root CA from settings: %s",
                e.getMessage()
            );

            EventBus.getDefault().post(new TagHolder(
                e.getMessage()
            ));
        }
    }

    /**
     * Moves every library file not starting with a dot from source to destination by copy then
     * delete. A file counts as failed if the copy throws or the delete returns false. In the second
     * case it exists in both folders.
     */
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(LibraryMoveEvent event)
    {
        // The event carries source and destination folder paths as strings.
        File oldFolder = new File(event.source);

        // the reserved files and the table of checksums stay in internal storage, where FileManager
        // reads them
        File[] files = oldFolder.listFiles((dir, name) -> new VisibleFileFilter().accept(dir, name)
            && !FileManager.isReservedName(name) && !name.equals("FILEMANAGER"));
        // listFiles returns null when the source is not a readable directory. Treating that as
        // empty makes the report "moved 0,0 failures.".
        if (files == null)
        {
            files = new File[0];
        }

        int transferFailure = 0;

        // Walk over all the files
        for (File file : files)
        {
            File newFile = new File(event.destination, file.getName());

            boolean result = false;

            try
            {
                // Guava's copy overwrites a file of the same name already in the destination. The
                // source is deleted only after the copy succeeds.
                Files.copy(file, newFile);

                result = file.delete();
            }
            catch (IOException e)
            {
                // Counted as a failure below; the old file is left behind.
            }

            if (!result)
            {
                transferFailure++;
            }
        }

        Context context = getActivity().getApplicationContext();

        // files.length counts every file attempted, failures included. For example, 5 files with 1
        // failure give "Library move moved 5,1 failures.".
        String report = "Library move moved " + files.length + "," + transferFailure + " failures.";

        ErrorReporter.report(new LogEntry(
            context,
            2,
            "setStorageLocation",
            report
        ), true);
    }

    /**
     * Sends the CMS connection settings and the wifi commands to the backup service. The outcome
     * text is posted as a TextHolder for the backup summary.
     */
    @SuppressWarnings("unused")
    public void onEventAsync(BackupRequestEvent event)
    {
        String result;
        Response response = null;

        try
        {
            // Only the connect timeout is set here, to 10 seconds. Other client settings come from
            // the shared builder.
            OkHttpClient client = LicenceState.newHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

            // We will send: Key settings and command information
            JSONObject data = new JSONObject();

            // add config information
            data.put("hardwareKey", Configuration.hardwareKey);
            data.put("cmsUrl", Configuration.serverAddress);
            data.put("cmsKey", Configuration.serverKey);
            data.put("licenceKey", Configuration.emailAddress);

            // java.time is only available from API 26
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                data.put("timeZone", Clock.systemDefaultZone().getZone().toString());
            }

            // commands
            JSONArray commands = new JSONArray();

            // Only commands whose string starts with "wifi|" are added. Fields are split on the
            // pipe: index 2 holds the certificate type and index 7, when present, a root CA file
            // name.
            for (Command c : Configuration.commands)
            {
                try
                {
                    if (c.commandString.startsWith("wifi|"))
                    {
                        JSONObject command = new JSONObject();

                        command.put("command", c.commandString);

                        // The pipe is escaped because split takes a regular expression, in which a
                        // bare pipe means alternation.
                        String[] parts = c.commandString.split("\\|");

                        // What type of cert are we dealing with?
                        if (parts[2].equalsIgnoreCase("p12") || parts[2].equalsIgnoreCase("pfx"))
                        {
                            // For p12 or pfx types, the stored certificate file is looked up and
                            // its bytes are added as Base64.
                            File certFile = FileManager.findHighestIdFile(getContext(), parts[2]);

                            command.put("certName", certFile);
                            command.put("cert", Base64.encodeToString(Files.toByteArray(certFile), Base64.DEFAULT));
                        }

                        // If there is an imported root cert present, take it
                        if (parts.length > 7)
                        {
                            String rootCaFilename = parts[7];
                            command.put("rootCaFilename", rootCaFilename);

                            File rootCaFile = new File("/data/misc/user/0/cacerts-added", rootCaFilename);

                            // Rebuilding the File and comparing its name rejects any file name
                            // that contains a path separator. Together with refusing "." and "..",
                            // this keeps the read inside the cacerts-added folder.
                            if (rootCaFile.getName().equals(rootCaFilename)
                                && !rootCaFilename.equals(".")
                                && !rootCaFilename.equals(".."))
                            {
                                // The file is read through a device shell, with the path
                                // single-quoted by shellQuote.
                                command.put("rootCa", DeviceAdmin.runShell(getContext(), "cat " + shellQuote(rootCaFile.getPath())).getOutput());
                            }
                        }

                        commands.put(command);
                    }
                }
                catch (Exception e)
                {
                    // A command that fails is logged and left out, and the loop goes on with the
                    // rest.
                    Timber.tag("XFA:SettingsFragment").i("BackupConfigEvent: unable to save wifi information");
                }
            }

            data.put("commands", commands);

            // The envelope carries device fields. data is nested as a JSON string, not as an
            // object.
            JSONObject request = new JSONObject();
            // The value sent as macAddress is the platform's getVersion string with every colon
            // removed.
            request.put("macAddress", PlatformFactory.getInstance(getContext().getApplicationContext()).getVersion().replace(":", ""));
            request.put("platform", "Android");
            request.put("device", Build.MODEL);
            request.put("data", data.toString());

            // The POST blocks until the service answers, which is acceptable on the async thread.
            // The fixed X-DSD-BCKP-PSK header accompanies the JSON body.
            response = client.newCall(new Request.Builder()
                .url(Configuration.backupServiceUrl)
                .header("X-DSD-BCKP-PSK", "BACKUP_PSK_PLACEHOLDER")
                .post(RequestBody.create(MediaType.parse("application/json"), request.toString()))
                .build()
            ).execute();

            // Any non-2xx status is turned into an exception, so its message becomes the posted
            // result.
            if (!response.isSuccessful())
            {
                throw new Exception("Backup failed. Cannot reach backup service or service returned a failure code");
            }

            result = "Backup completed.";
        }
        catch (Exception e)
        {
            result = e.getMessage();
        }
        finally
        {
            // Closes the response body whether the call succeeded or failed, so the connection is
            // released.
            if (response != null && response.body() != null)
            {
                response.body().close();
            }
        }

        EventBus.getDefault().post(new TextHolder(result));
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\''. For example, a'b
     * becomes 'a'\''b', so the shell sees one literal word.
     */
    private static String shellQuote(String value)
    {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
