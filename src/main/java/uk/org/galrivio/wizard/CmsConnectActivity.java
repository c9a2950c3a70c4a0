/*
 * Collects a CMS address, key and display name, checks that the CMS answers, and registers the
 * display with it. onCreate wires the views and listeners and asks for storage, location, media
 * and overlay permissions. onStart fills the fields from Configuration and creates a hardware key
 * when none exists. submitForm validates the fields and starts a ConnectTask, which probes the
 * CMS, saves the settings and runs CmsRegistrar in the background. On the main thread it then
 * either shows the success view and schedules the next runnable, or puts the error on the URL
 * field; the connectTask field keeps a second attempt from starting while one runs.
 */
package uk.org.galrivio.wizard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.primaria.player.R;

import app.tasks.DelayedRunnable;

import app.core.StatusReporter;

import app.device.PlatformFactory;

import app.settings.CmsRegistrar;
import app.settings.Configuration;
import app.settings.LicenceState;

import app.player.soap.XmdsBase;

import timber.log.Timber;

import actions.CmsRunnable;
import actions.EditorActionListener;
import actions.CheckedChangeListener;
import actions.ClickListener;
import actions.SkipClickListener;

import uk.org.galrivio.player.Xibo;

/**
 * A login screen that offers login via CMS address, display name and key.
 */
public class CmsConnectActivity extends Activity {
    /**
     * ConnectTask treats a time-sync result equal to this value as the CMS being unreachable.
     */
    public static final int DEFAULT_INT = 0;

    // UI references.
    public EditText serverUrlField;
    public EditText serverKeyField;
    public EditText displayNameField;

    public TextView errorText;

    /**
     * Non-null only while an attempt runs. submitForm returns early when it is set, and
     * onPostExecute and onCancelled clear it.
     */
    public ConnectTask connectTask = null;

    public View formView;
    public View successView;
    public View progressView;

    public final CmsRunnable retryRunnable = new CmsRunnable(this, 0);
    public final DelayedRunnable homeRunnable = new DelayedRunnable(this, 15);
    public final CmsRunnable mainRunnable = new CmsRunnable(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cms_connect);

        Xibo.setActive(true);

        // Set up the login form.
        errorText = findViewById(R.id.wizard_cms_connect_error);
        serverUrlField = findViewById(R.id.wizard_cms_url);
        serverKeyField = findViewById(R.id.wizard_server_key);
        displayNameField = findViewById(R.id.wizard_cms_displayName);

        // handles key as soon as user presses the done key
        serverKeyField.setOnEditorActionListener(new EditorActionListener(this));

        // Make the key visible or invisible as the checkbox is toggled
        CheckBox showKeyCheckBox = findViewById(R.id.showKeyCheckBox);
        showKeyCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this, 0));

        // handle clicking the 'connect' button
        Button connectButton = findViewById(R.id.wizard_cms_connect_button);
        connectButton.setOnClickListener(new ClickListener(this, 0));

        // handle skipping this wizard step.
        Button skipButton = findViewById(R.id.wizard_cms_skip_button);
        skipButton.setOnClickListener(new SkipClickListener(this, 0));

        // handle clicking the 'use code' button
        Button codeButton = findViewById(R.id.cms_connect_use_code);
        codeButton.setOnClickListener(new ClickListener(this, 1));

        // Progress UI
        formView = findViewById(R.id.cms_connect_form);
        successView = findViewById(R.id.wizard_cms_success_message);
        progressView = findViewById(R.id.login_progress);

        // Check for the runtime permissions
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 covers all three permissions together, even when only one of them is
            // missing.
            requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        } else {
            Timber.tag("CmsConnectActivity").i("All protected permissions are granted.");
        }
        // SDK values above S_V2 mean API 33 and later, where READ_MEDIA_IMAGES exists; it is
        // requested on its own with code 2.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if(checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 2);
            }
        }
        // Request the overlay permission on Android R and above when it has not been granted
        if (!PlatformFactory.isModernDscs() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !Settings.canDrawOverlays( getApplicationContext() ) ) {
            // Opens the system screen for the overlay grant. No result is awaited, so onCreate
            // finishes while that screen is shown.
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        }
    }

    @Override
    public final void onStart() {
        Timber.tag("CmsConnectActivity").d("onStart");

        super.onStart();

        // The fields are refilled on every start, so text typed before the activity stopped is
        // replaced by what Configuration holds.
        serverUrlField.setText(Configuration.serverAddress);
        serverKeyField.setText(Configuration.serverKey);
        displayNameField.setText(Configuration.displayName);

        // Set cursor at end of text fields
        Editable text = serverUrlField.getText();
        Selection.setSelection(text, text.length());

        text = serverKeyField.getText();
        Selection.setSelection(text, text.length());

        text = displayNameField.getText();
        Selection.setSelection(text, text.length());

        // Generate an initial hardwareKey
        if (Strings.isNullOrEmpty(Configuration.hardwareKey)) {
            // A key is generated only when Configuration has none, so an existing key is kept
            // across starts.
            String hardwareKey = PlatformFactory.getInstance(getApplicationContext()).generateHardwareKey();

            // Persist the hardware key
            Configuration.hardwareKey = hardwareKey;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putString("hardwareKey", hardwareKey);
            // commit writes synchronously, so the key is stored before onStart returns.
            editor.commit();
        }
    }

    @Override
    public final void onStop() {
        // Make sure connect operation is cancelled.
        try {
            // cancel(true) may interrupt the background thread, and onCancelled later clears
            // connectTask and restores the form. Any exception from cancel is ignored so that
            // super.onStop always runs.
            if (connectTask != null)
                connectTask.cancel(true);
        } catch (Exception e) {}

        super.onStop();
    }

    /**
     * Submits the form contained within this activity and set the xmds destination
     */
    public final void submitForm() {
        // Repeat presses are ignored while an attempt is running.
        if (connectTask != null) {
            return;
        }

        // Reset errors.
        serverUrlField.setError(null);
        serverKeyField.setError(null);
        displayNameField.setError(null);
        errorText.setText("");

        // Store values at the time of the login attempt.
        String serverUrl = serverUrlField.getText().toString();
        String serverKey = serverKeyField.getText().toString();
        String displayName = displayNameField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // validate CMS Key
        if (Strings.isNullOrEmpty(serverKey)) {
            serverKeyField.setError(getString(R.string.wizard_error_field_required));
            focusView = serverKeyField;
            cancel = true;
        }

        // Check for a valid url.
        if (Strings.isNullOrEmpty(serverUrl)) {
            serverUrlField.setError(getString(R.string.wizard_error_field_required));
            focusView = serverUrlField;
            cancel = true;
        }

        // Check for a valid display name.
        if (Strings.isNullOrEmpty(displayName)) {
            displayNameField.setError(getString(R.string.wizard_error_field_required));
            focusView = displayNameField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt to store the data just focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the registration operation against the CMS address and key entered.
            showProgress(true, false);
            // The task is stored before execute, so a second submit during the background run
            // returns early.
            connectTask = new ConnectTask(serverUrl, serverKey, displayName);
            connectTask.execute((Void) null);
        }
    }

    /**
     * Show the progress dialog or the completion message
     */
    public final void showProgress(final boolean shouldShowProgress, final boolean successful) {
        // Three views change together: the form fades out while progress shows, the success view
        // fades in only when successful, and the spinner follows shouldShowProgress.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The form ends up GONE when either flag is set. showProgress(false, true) fades the form
        // to alpha 1 but hides it at the end, while showProgress(false, false) brings it back
        // visible.
        final int formFinalVisibility = (successful || shouldShowProgress) ? View.GONE : View.VISIBLE;
        formView.animate()
                .setDuration(shortAnimTime)
                .alpha(shouldShowProgress ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        formView.setVisibility(formFinalVisibility);
                    }
                });

        successView.animate()
                .setDuration(shortAnimTime)
                .alpha(successful ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        successView.setVisibility(successful ? View.VISIBLE : View.GONE);
                    }
                });

        final int progressFinalVisibility = shouldShowProgress ? View.VISIBLE : View.GONE;
        // Visibility is set before the fade, so a spinner being shown can be seen while its alpha
        // rises. When hiding, it becomes GONE at once and the end listener sets the same value
        // again.
        progressView.setVisibility(progressFinalVisibility);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(shouldShowProgress ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(progressFinalVisibility);
                    }
                });
    }

    /**
     * Asynchronous connection task
     */
    public final class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        public final String serverUrl;
        public final String serverKey;
        public final String displayName;
        /**
         * Both messages are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs afterwards on the main thread.
         */
        public String errorMessage;
        public String statusMessage;

        public ConnectTask(String serverUrl, String serverKey, String displayName) {
            this.serverUrl = serverUrl;
            this.serverKey = serverKey;
            this.displayName = displayName;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            Context context = CmsConnectActivity.this;

            // The probe runs with the log level at "audit". Both exits set the level to "audit" if
            // it was verbose before, and to "error" otherwise.
            boolean wasVerbose = Configuration.isLogLevelVerbose();
            Configuration.logLevel = "audit";

            // For an entered address A, the probe goes to A + "/xmds.php?what". Any result other
            // than DEFAULT_INT sets the shared Xibo.cmsReachable flag.
            Xibo.cmsReachable = XmdsBase.syncTimeFromXmds(context.getApplicationContext(), serverUrl + "/xmds.php?what", false) != DEFAULT_INT;

            // Successful connect?
            if (!Xibo.isCmsReachable()) {
                statusMessage = context.getString(R.string.wizard_error_incorrect_url);
                // The last three log entries from StatusReporter become the text shown in
                // errorText.
                errorMessage = StatusReporter.getRecentLogs(context.getApplicationContext(), 3);
                Configuration.logLevel = wasVerbose ? "audit" : "error";

                return false;
            } else {
                // Store in settings
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();

                editor.putString("serverAddress", serverUrl);
                editor.putString("serverKey", serverKey);
                editor.putString("displayName", displayName);
                // apply updates the in-memory preferences at once, so loadSettings below reads the
                // new values even before the disk write finishes.
                editor.apply();

                // Load settings into the configuration.
                Configuration.loadSettings(prefs, context.getApplicationContext(), true);

                // Perform the registration
                CmsRegistrar registrar = new CmsRegistrar(context.getApplicationContext());
                // The outcome of registration is read afterwards from the LicenceState fields, not
                // from a return value.
                registrar.register();

                statusMessage = LicenceState.licence_status;
                Configuration.logLevel = wasVerbose ? "audit" : "error";

                // license_checked is read under the LicenceState class lock, the same lock
                // LicenceCheckActivity holds when it sets the licence state.
                synchronized (LicenceState.class) {
                    return LicenceState.license_checked;
                }
            }
        }

        @Override
        public final void onPostExecute(final Boolean success) {
            // Cleared first so the user can submit again after a failure.
            connectTask = null;

            if (success) {
                // Set the success message
                ((TextView) successView).setText(statusMessage);
                errorText.setVisibility(View.INVISIBLE);
            } else {
                // Set the error message
                errorText.setText(errorMessage);
                errorText.setVisibility(View.VISIBLE);
            }

            showProgress(false, success);

            if (success) {
                if (Configuration.licenceProvidedByCms) {
                    // Success means license_checked was true. After 1.5 s, a licence supplied by
                    // the CMS selects homeRunnable, and otherwise mainRunnable runs.
                    new Handler().postDelayed(homeRunnable, 1500);
                } else {
                    new Handler().postDelayed(mainRunnable, 1500);
                }

            } else {
                // The URL field shows statusMessage. That is the incorrect-URL text when the CMS
                // was unreachable, or the licence status when registration ran but license_checked
                // was false.
                serverUrlField.setError(statusMessage);
                serverUrlField.requestFocus();
            }
        }

        @Override
        public final void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after onStop cancels the task. It
            // leaves the form visible with neither the spinner nor the success view.
            connectTask = null;
            showProgress(false, false);
        }
    }
}
