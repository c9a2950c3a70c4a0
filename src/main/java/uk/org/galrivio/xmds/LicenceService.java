package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.util.Calendar;
import java.util.Date;

import app.logging.ErrorEvent;
import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.LocalLicenceChecker;
import app.settings.SettingEvent;
import app.settings.ErrorReporter;
import log.FaultManager;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class LicenceService extends IntentService {
    public LicenceService() {
        super("LicenceService");
    }

    @Override
    public final void onHandleIntent(Intent intent) {

        // Are we licensing by email address?
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration.loadSettings(sp, getApplicationContext(), false);
        boolean isLicensedFromCache = LicenceState.isLicensed(getApplicationContext());

        // Revoke licensing on empty email address.
        if(Strings.isNullOrEmpty(Configuration.emailAddress)
                || LicenceState.getLicenceMode(getApplicationContext()) == 3) {
            Timber.tag("XFA:LicenceService").i("Email address is empty, or we've been asked not to request");

            // Revoke licensing, if it exists.
            if (isLicensedFromCache) {
                Timber.tag("XFA:LicenceService").i("Revoke existing licence without checking");
                LicenceState.setLicensed(getApplicationContext(), false, false); // false, don't post message.
            }

            // Report licensing on the error channel.
            FaultManager.report(new ErrorEvent(1000, "This display does not have a licence"));
            return;
        }

        if (isLicensedFromCache && !LicenceState.isTrialExpired(getApplicationContext())) {
            // The lease is valid for 15 days from its date.
            Context context = getApplicationContext();
            boolean leaseExpired;
            synchronized (LicenceState.class) {
                Date now = new Date();
                Calendar leaseEnd = Calendar.getInstance();
                leaseEnd.setTime(LicenceState.getLastLicenceCheck(context));
                leaseEnd.add(Calendar.DATE, 15);
                leaseExpired = !leaseEnd.getTime().after(now);
            }

            if (!leaseExpired) {
                Boolean stateReady;
                synchronized (LicenceState.class) {
                    stateReady = LicenceState.ready;
                }

                if (stateReady) {
                    // Still within the lease, remove the error.
                    FaultManager.clearError();
                    return;
                }
            }
        }

        boolean hasLicence = LicenceState.checkLicensed(getApplicationContext(), false);

        Timber.tag("XFA:LicenceService").i("Calling licence service with licence code %s, currently %s",
                Configuration.emailAddress,
                (hasLicence ? "licenced" : "not licenced"));

        // The time of the last check moves on only when a licence server answered.
        boolean checked = true;
        try {
            // Remote licence check: a licence only from a check that is supported and passes
            hasLicence = LocalLicenceChecker.isLicenceCheckSupported(getApplicationContext()) && LocalLicenceChecker.checkLocalLicence(getApplicationContext());
        } catch (Exception e) {
            Timber.tag("XFA:LicenceService").i("Remote Licence failed, e = %s", e.getMessage());
            checked = false;

            // We have to expire our licence locally
            if (LicenceState.isTrialExpired(getApplicationContext())) {
                Timber.tag("XFA:LicenceService").i("We are outside the lease window so setting has licence to false");
                hasLicence = false;
            }
        }

        Timber.tag("XFA:LicenceService").i((hasLicence ? "licenced" : "not licenced") + " after remote check");

        if (!hasLicence) {
            // check our locally stored response (if there is one)
            Timber.tag("XFA:LicenceService").i("Trying a local check");

            try {
                hasLicence = LocalLicenceChecker.checkLocalLicence(getApplicationContext());
                checked = true;
            } catch (Exception e) {
                Timber.tag("XFA:LicenceService").i("Local Licence failed, e = %s", e.getMessage());
            }

            Timber.tag("XFA:LicenceService").i((hasLicence ? "licenced" : "not licenced") + " after local check");
        }

        LicenceState.ready = true;
        Context context = getApplicationContext();
        synchronized (LicenceState.class) {
            LicenceState.setLicensed(context, hasLicence, checked);
        }

        if (LicenceState.isLicensed(getApplicationContext())) {
            // Remove the error.
            FaultManager.clearError();
        } else {
            // Report licensing on the error channel.
            FaultManager.report(new ErrorEvent(1000, "This display does not have a licence"));
        }

        // Report as installation details too.
        try {
            JSONObject resultJson = new JSONObject();
            if (hasLicence) {
                // Report licence
                resultJson.put("licenceResult", "Licensed fully");
            } else if (LicenceState.licence_type.equals("trial")) {
                // Report remaining trial days
                resultJson.put("licenceResult", "Trial");
                resultJson.put("trialDaysRemaining", LicenceState.getTrialDaysLeft(getApplicationContext()));
            } else {
                // Report expired
                resultJson.put("licenceResult", "Not licenced");
            }

            ErrorReporter.post(new SettingEvent(getApplicationContext(), resultJson));
        } catch (JSONException e) {
            Timber.tag("XFA:LicenceService").e("LicenceCheckEvent: Unable to get install details: %s", e.getMessage());
        }
    }
}
