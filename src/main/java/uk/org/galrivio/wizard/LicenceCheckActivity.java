/*
 * Lets the user enter an email address for a licence check and shows the current licence state.
 * onCreate fills the field from Configuration, locks it when the licence comes from the CMS, and
 * writes a status line for a trial, licensed or unlicensed display. LicenceCheckTask saves the
 * address, reloads Configuration, runs the licence checks on a background thread and records the
 * result in LicenceState under its class lock. The result drives showProgress, which swaps the
 * form, spinner and success views; on success, homeRunnable is posted after 1.5 seconds.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.primaria.player.R;

import app.tasks.DelayedRunnable;

import timber.log.Timber;

import actions.SkipClickListener;
import actions.UseManualClickListener;

import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.LocalLicenceChecker;

/**
 * The Licence check that allows a user to enter an email address.
 */
public class LicenceCheckActivity extends Activity {
    public static final int DEFAULT_INT = 0;

    // UI references
    public EditText licenceField;

    // Progress
    public View scrollView;
    public View successView;
    public View progressView;

    /**
     * Held while a check runs; both onPostExecute and onCancelled clear it.
     */
    public LicenceCheckTask checkTask = null;

    public final DelayedRunnable homeRunnable = new DelayedRunnable(this, 17);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_licence_check);

        licenceField = (EditText)findViewById(R.id.wizard_licence_code);
        licenceField.setText(Configuration.emailAddress);

        // If we're provided by the CMS then we should disable this field
        if (Configuration.licenceProvidedByCms) {
            // With a CMS-supplied licence the address is read-only, and the notice saying the
            // email is set in the CMS stays visible.
            licenceField.setEnabled(false);
        } else {
            // Hide the email in CMS notice
            findViewById(R.id.wizard_licence_email_in_cms).setVisibility(View.GONE);

            // Move cursor to end
            Editable text = licenceField.getText();
            Selection.setSelection(text, text.length());
        }

        // Display current licence state
        TextView licenceExistingStatus = (TextView) findViewById(R.id.wizard_licence_existing_info);
        String message;

        if (LicenceState.isLicensed(getApplicationContext())) {
            // For a trial, the format string receives the number of trial days left. Any other
            // licence_type gets the licensed text.
            if (LicenceState.licence_type.equals("trial")) {
                message = String.format(
                        getApplicationContext().getString(R.string.licence_dialog_currentstate_trial),
                        LicenceState.getTrialDaysLeft(getApplicationContext()));
            } else {
                message = getApplication().getString(R.string.licence_dialog_currentstate_licenced);
            }

            licenceExistingStatus.setVisibility(View.VISIBLE);
        } else {
            // The not-licensed text is set, but its view is hidden, so nothing is shown in this
            // case.
            message = getApplication().getString(R.string.licence_dialog_currentstate_not_licenced);

            // Currently unlicenced
            licenceExistingStatus.setVisibility(View.GONE);
        }

        licenceExistingStatus.setText(message);

        // handle clicking the licence check button
        Button loginButton = (Button) findViewById(R.id.wizard_licence_button);
        loginButton.setOnClickListener(new UseManualClickListener(this, 1));

        // handle skipping this wizard step.
        Button skipButton = (Button) findViewById(R.id.wizard_licence_skip);
        skipButton.setOnClickListener(new SkipClickListener(this, 1));

        scrollView = findViewById(R.id.licence_check_scroll);
        successView = findViewById(R.id.wizard_licence_success_message);

        // Progress UI
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Show the progress dialog
     */
    public final void showProgress(final boolean shouldShowProgress, final boolean isSuccess) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // The form ends up GONE when either flag is set. showProgress(false, false) returns it to
        // VISIBLE at alpha 1, while showProgress(false, true) hides it behind the success view.
        final int formFinalVisibility = (isSuccess || shouldShowProgress) ? View.GONE : View.VISIBLE;

        scrollView.animate()
                .setDuration(shortAnimTime)
                .alpha(shouldShowProgress ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollView.setVisibility(formFinalVisibility);
                    }
                });

        successView.animate()
                .setDuration(shortAnimTime)
                .alpha(isSuccess ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        successView.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
                    }
                });

        final int progressFinalVisibility = shouldShowProgress ? View.VISIBLE : View.GONE;
        // Visibility is set before the fade, so a spinner being shown can be seen while its alpha
        // rises.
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
     * Asynchronous licence check task
     */
    public final class LicenceCheckTask extends AsyncTask<Void, Void, Boolean> {

        public final String emailAddress;
        public String failureMessage;

        public LicenceCheckTask(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            Context context = LicenceCheckActivity.this;
            boolean isLicensed = false;

            // This first check feeds only the log line below; its result plays no part in the
            // value returned.
            boolean isDisplayLicensed = LicenceState.checkLicensed(context.getApplicationContext(), false);
            Timber.tag("LicenceCheckActivity").i("Starting manual licence check with email address %s, display is %s", emailAddress, isDisplayLicensed ? "licenced" : "not licenced");

            // Load the display details
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();

            // Write the user provided email address
            editor.putString("emailAddress", emailAddress);
            // apply updates the shared preferences in memory at once, so loadSettings on the next
            // line reads the new address.
            editor.apply();

            Configuration.loadSettings(prefs, context.getApplicationContext(), true);

            // Use the remote licence checker: a licence only from a check that is supported and passes
            try {
                // The first attempt counts only when the check is supported and passes. An
                // exception is logged and counts as not licensed.
                isLicensed = LocalLicenceChecker.isLicenceCheckSupported(context.getApplicationContext()) && LocalLicenceChecker.checkLocalLicence(context.getApplicationContext());
            } catch (Exception e) {
                Timber.tag("LicenceCheckActivity").e("Remote Licence failed, e = %s", e.getMessage());
                isLicensed = false;
            }

            // Otherwise use the local licence
            if (!isLicensed) {
                // Local licence
                try {
                    isLicensed = LocalLicenceChecker.checkLocalLicence(context.getApplicationContext());
                } catch (Exception e) {
                    Timber.tag("LicenceCheckActivity").e("Local Licence failed, e = %s", e.getMessage());
                }
            }

            // Set the licence state for anything that might be waiting on it later
            Context applicationContext = context.getApplicationContext();
            synchronized (LicenceState.class) {
                // The result is recorded under the LicenceState class lock, which
                // CmsConnectActivity also holds when it reads license_checked.
                LicenceState.setLicensed(applicationContext, isLicensed, true);
            }

            if (!isLicensed) {
                // The failure text depends on whether licence_type, as left after the checks, is
                // "trial".
                if (LicenceState.licence_type.equals("trial")) {
                    failureMessage = context.getString(R.string.licence_dialog_failed_trial);
                } else {
                    failureMessage = context.getString(R.string.licence_dialog_failed_post_trial);
                }
            }

            return isLicensed;
        }

        @Override
        public final void onPostExecute(final Boolean success) {
            checkTask = null;

            // Success hides the form and shows the success view; failure brings the form back.
            showProgress(false, success);

            if (success) {
                new Handler().postDelayed(homeRunnable, 1500);
            } else {
                // The failure message appears on the email field, and that field takes focus so
                // the user can edit it.
                licenceField.setError(failureMessage);
                licenceField.requestFocus();
            }
        }

        @Override
        public final void onCancelled() {
            // AsyncTask calls this instead of onPostExecute when the task is cancelled, and the
            // form returns without a success view.
            checkTask = null;
            showProgress(false, false);
        }
    }
}
