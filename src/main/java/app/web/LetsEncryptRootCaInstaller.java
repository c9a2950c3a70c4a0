package app.web;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.primaria.player.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import timber.log.Timber;
import app.errors.RateLimitException;
import app.root.RootAccess;
import app.settings.Configuration;
import app.settings.LicenceState;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Installs the Let's Encrypt ISRG Root X1 certificate as a user CA certificate on rooted devices.
 */
public final class LetsEncryptRootCaInstaller {

   public final Context context;

   public LetsEncryptRootCaInstaller(final Context context) {
      this.context = context;
   }

   public static boolean canReachLetsEncrypt() {
      boolean result = false;

      // From Android 7.1 on the check is skipped
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

         result = true;

      } else {

         // see if we can reach the site that has the lets encrypt cert on it
         try {
             final Request request = (new Request.Builder()).url(Configuration.leRootCaCheckUrl).build();
             final Response response = LicenceState.httpClient.newCall(request).execute();
             result = response.isSuccessful();
         } catch (final Exception e) {
            Timber.tag("LetsEncryptRootCaInstaller").e("Cannot call root test page. e = %s", e.getMessage());
         }
      }

      return result;
   }

   public final void install() throws RateLimitException, IOException {

      // If we're rooted then we can actually install the cert
      if (RootAccess.isAvailable()) {
         try {
             final Resources resources = context.getResources();
             // Export the cert from raw source to a temporary file in the app's own cache folder
             final File file = new File(context.getCacheDir(), "isrgrootx1.pem.txt");
             ByteStreams.copy(resources.openRawResource(R.raw.isrgrootx1), Files.asByteSink(file).openStream());
             // Now copy the temporary cert to the required system directory using root and add the required permissions
             final ArrayList<String> commands = new ArrayList<String>();
             commands.add("mkdir -p /data/misc/user/0/cacerts-added");
             commands.add("mv " + file.getAbsolutePath() + " /data/misc/user/0/cacerts-added/6187b673.0");
             commands.add("chown system.system /data/misc/user/0/cacerts-added");
             commands.add("chmod 755 /data/misc/user/0/cacerts-added");
             commands.add("chown system.system /data/misc/user/0/cacerts-added/6187b673.0");
             commands.add("chmod 644 /data/misc/user/0/cacerts-added/6187b673.0");

             RootAccess.run("su", commands.toArray(new String[commands.size()]));
         } catch (final Exception e) {
            Timber.tag("LetsEncryptRootCaInstaller").e("Unable to copy cert from assets. e = %s", e.getMessage());
            throw e;
         }
      } else {
         Timber.tag("LetsEncryptRootCaInstaller").e("Root not available, aborting");
         throw new RateLimitException("Root not available, aborting");
      }
   }

}
