/*
 * Runs on the IntentService worker thread and installs the APK whose path arrives in the
 * "apkLocation" extra, unless ApkInstaller reports that the app is already up to date. Every
 * outcome, including each failure, is gathered into one progress message. That message starts with
 * the current Configuration.mediaDirectory value and the localized started text, and it is written
 * back to Configuration.mediaDirectory when handling ends. Each failure is raised as an exception,
 * so a single catch logs it and appends its text.
 */
package uk.org.galrivio.update;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.primaria.player.R;

import app.device.PlatformFactory;
import app.settings.Configuration;

import util.ApkInstaller;

import timber.log.Timber;

import java.io.File;

public class InstallService extends IntentService {
    public InstallService() {
        // The string passed to IntentService names its worker thread.
        super("UpdateService");
    }

    /**
     * Check to see if the provided APK is installed on the device, and if not perform an upgrade.
     */
    @SuppressLint("WrongConstant")
    @Override
    public final void onHandleIntent(Intent intent) {

        Timber.tag("XFA:UpdateService").i("onHandleIntent: Install service started.");

        StringBuilder installStateMessage = new StringBuilder();

        installStateMessage.append(Configuration.mediaDirectory).append("\n");
        installStateMessage.append(getApplicationContext().getString(R.string.install_service_started)).append("\n");

        try {
            if (intent == null) {
                throw new Exception("Update intent is empty");
            }

            String apkLocation = intent.getStringExtra("apkLocation");

            Timber.tag("XFA:UpdateService").i("onHandleIntent: APK Location is %s", apkLocation);

            if (apkLocation == null || apkLocation.isEmpty()) {
                throw new Exception("The Player has not provided an APK file to install.");
            }

            // An up-to-date APK counts as a failure here: the else branch throws, so the catch
            // appends "APK already installed" to the message.
            if (!ApkInstaller.isUpToDate(getApplicationContext(), apkLocation)) {
                installStateMessage.append("Not already installed.");

                File inputFile = new File(apkLocation);

                // The existence check comes after isUpToDate, so that call receives the path
                // before anyone knows whether the file is there.
                if (!inputFile.exists()) {
                    throw new Exception("Provided APK does not exist");
                }

                // ApkInstaller.prepareInstall gets the path before the platform installer from
                // PlatformFactory receives the File.
                ApkInstaller.prepareInstall(getApplicationContext(), apkLocation);
                PlatformFactory.getInstance(getApplicationContext())
                        .installApk(inputFile);

                installStateMessage.append("Installed ").append(inputFile.getName());
            } else {
                throw new Exception("APK already installed");
            }
        } catch (Exception e) {

            Timber.tag("XFA:UpdateService")
                    .e("onHandleIntent: Exception during installation/upgrade: %s. Progress message: %s",
                    e.getMessage(),
                    installStateMessage.toString());

            // The exception text is appended after logging, so the log shows the message as it
            // stood before the error.
            installStateMessage.append(e.getMessage());
        }

        // Every path reaches this line because exceptions are caught above. For example, a null
        // intent leaves the old value, a newline, the started text, a newline, and then "Update
        // intent is empty".
        Configuration.mediaDirectory = installStateMessage.toString();

        Timber.tag("XFA:UpdateService").i("onHandleIntent: Full message: %s", installStateMessage.toString());
    }
}
