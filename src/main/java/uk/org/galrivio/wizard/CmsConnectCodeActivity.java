/*
 * Pairs the player with a CMS through a pairing server using a short code. onStart launches
 * GenerateCodeTask, which posts the hardware key, platform type and version to the server and
 * stores the returned user and device codes; on success the user code is shown and pollRunnable
 * starts. pollRunnable runs on the main-thread handler every 10 seconds and starts a
 * PollDetailsTask when none is running. Once the server returns a CMS address, the address, the
 * key and the current display name are saved and loaded into Configuration, and navigateRunnable
 * is posted. onStop cancels both tasks, clears the codes and stops the polling.
 */
package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.primaria.player.R;

import app.tasks.DelayedRunnable;


import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import actions.UseManualClickListener;
import actions.AnimationEndListener;
import actions.CheckedChangeListener;

import uk.org.galrivio.player.Xibo;

import app.settings.Configuration;
import app.settings.LicenceState;

/**
 * A connect activity for codes.
 */
public class CmsConnectCodeActivity extends Activity {
    public static final int DEFAULT_INT = 0;

    /**
     * Set by GenerateCodeTask, sent with each poll request, and cleared on a successful poll or in
     * onStop.
     */
    public String deviceCode;
    public String userCode;

    // UI references.
    public TextView titleView;
    public TextView codeView;

    // Progress
    public View progressView;

    // Tasks
    public GenerateCodeTask generateTask = null;
    /**
     * Replaced only when the previous task is null, cancelled or finished, so the next tick does
     * not start a second task while one is still running.
     */
    public PollDetailsTask pollTask = null;

    public final DelayedRunnable retryRunnable = new DelayedRunnable(this, 18);
    public final DelayedRunnable navigateRunnable = new DelayedRunnable(this, 16);
    /**
     * The handler is created with the activity on the main thread, so pollRunnable and its
     * rescheduling run there.
     */
    public final Handler handler = new Handler();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cms_connect_code);

        // Progress UI
        progressView = findViewById(R.id.login_progress);

        titleView = findViewById(R.id.wizard_cms_code_title);
        codeView = findViewById(R.id.wizard_cms_code_code);

        // Make the key visible or invisible as the checkbox is toggled
        CheckBox showKeyCheckBox = findViewById(R.id.showKeyCheckBox);
        showKeyCheckBox.setOnCheckedChangeListener(new CheckedChangeListener(this, 1));

        // handle clicking the 'use manual' button
        Button manualButton = findViewById(R.id.cms_connect_code_use_manual);
        manualButton.setOnClickListener(new UseManualClickListener(this, 0));
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Start trying to pair this player
        generateTask = new GenerateCodeTask(getApplicationContext());
        // A new task is created on every start, so coming back to the activity requests a fresh
        // code.
        generateTask.execute((Void) null);
    }

    @Override
    public final void onStop() {
        // Null out some variables
        deviceCode = null;
        userCode = null;

        // Make sure the generate code operation is cancelled.
        try {
            if (generateTask != null)
                generateTask.cancel(true);
        } catch (Exception e) {}

        // and the poll task
        try {
            if (pollTask != null)
                pollTask.cancel(true);
        } catch (Exception e) {}

        // remove handler callbacks
        try {
            if (handler != null) {
                // Removing the pending callbacks ends the 10 s cycle; without this, pollRunnable
                // would keep rescheduling itself after the activity stopped.
                handler.removeCallbacks(pollRunnable);
            }
        } catch (Exception e) { }

        super.onStop();
    }

    /**
     * Poll for the CMS details
     */
    public final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Poll for the CMS URL and key until we get it or are cancelled
                Xibo.setActive(true);

                // Start a poll details task if appropriate
                if (pollTask == null || pollTask.isCancelled() || pollTask.getStatus() == AsyncTask.Status.FINISHED) {
                    pollTask = new PollDetailsTask(getApplicationContext());
                    pollTask.execute((Void) null);
                }

                // Rescheduled every 10 000 ms whatever the task result is, until onStop removes
                // it. A NullPointerException thrown before this line ends the cycle, because the
                // catch does not reschedule.
                handler.postDelayed(pollRunnable, 10000);
            } catch (NullPointerException nex) {
            }
        }
    };

    /**
     * Generate Code task
     */
    public final class GenerateCodeTask extends AsyncTask<Void, Void, Boolean> {
        public final Context appContext;

        public GenerateCodeTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            // Connection retries are off, so one failed attempt returns false and shows the
            // failure title.
            OkHttpClient client = LicenceState.newHttpClientBuilder().retryOnConnectionFailure(false).build();

            try {
                // The version code is turned into a decimal string by appending an empty string.
                FormBody requestBody = new FormBody.Builder()
                        .add("hardwareId", Configuration.hardwareKey)
                        .add("type", "android")
                        .add("version", LicenceState.getVersionCode(appContext.getApplicationContext()) + "")
                        .build();

                // request our user code and device code
                Request request = new Request.Builder()
                        .url(Configuration.pairingServerAddress + "/generateCode")
                        .post(requestBody)
                        .build();

                Response response = client.newCall(request).execute();

                if (response.body() == null) {
                    return false;
                }

                String responseString = response.body().string();
                JSONObject jsonResponse = new JSONObject(responseString);

                // A "message" key marks an error reply. A reply that lacks user_code or
                // device_code throws in getString, and that also returns false.
                if (jsonResponse.has("message")) {
                    // Failure
                    return false;
                }

                userCode = jsonResponse.getString("user_code");
                deviceCode = jsonResponse.getString("device_code");

                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public final void onPostExecute(final Boolean success) {
            // Hide the progress bar
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // The spinner is made GONE before its fade starts, and AnimationEndListener receives
            // the end of the animation.
            progressView.setVisibility(View.GONE);
            progressView.animate()
                    .setDuration(shortAnimTime)
                    .alpha(0)
                    .setListener(new AnimationEndListener(CmsConnectCodeActivity.this, 8));

            if (success) {
                // Set Title and Code
                titleView.setText(getString(R.string.wizard_code_main_heading));
                codeView.setText(userCode);

                // Start the polling task
                handler.postDelayed(pollRunnable, 100);
            } else {
                titleView.setText(getString(R.string.wizard_code_failure));
            }
        }
    }

    /**
     * Poll Details Task
     */
    public final class PollDetailsTask extends AsyncTask<Void, Void, Boolean> {
        public final Context appContext;

        public PollDetailsTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public final Boolean doInBackground(Void... params) {
            Context context = appContext;

            OkHttpClient client = LicenceState.newHttpClientBuilder().retryOnConnectionFailure(false).build();
            try {

                Request getDetails = new Request.Builder()
                        .url(Configuration.pairingServerAddress + "/getDetails?user_code=" + userCode + "&device_code=" + deviceCode)
                        .get()
                        .build();

                Response response = client.newCall(getDetails).execute();

                if (response.body() == null) {
                    return false;
                }

                String responseString = response.body().string();
                JSONObject jsonResponse = new JSONObject(responseString);

                // Any reply without "cmsAddress" returns false, and the next 10 s tick asks again.
                if (jsonResponse.has("cmsAddress")) {
                    // Success, we have the CMS settings

                    // Store in settings
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("serverAddress", jsonResponse.getString("cmsAddress"));
                    editor.putString("serverKey", jsonResponse.getString("cmsKey"));
                    // Only the address and key come from the server; the display name is kept from
                    // Configuration.
                    editor.putString("displayName", Configuration.displayName);
                    editor.apply();

                    // Zero out the codes
                    deviceCode = null;
                    userCode = null;

                    // Load settings into the configuration.
                    Configuration.loadSettings(prefs, context, true);

                    return true;
                }

            } catch (Exception ignored) {}

            // Network errors, JSON errors and a missing cmsKey all end here with false, the same
            // as a pending reply.
            return false;
        }

        @Override
        public final void onPostExecute(final Boolean success) {

            // Only success posts navigateRunnable; on failure the next poll tries again.
            if (success) {
                // We hit a success
                new Handler().postDelayed(navigateRunnable, 100);
            }
        }
    }
}
