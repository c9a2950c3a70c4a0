/*
 * Follows an update from the bus to an install session. The app is made device owner and a small
 * file is written as the apk. Posting UpdateReadyEvent after the XMDS alarm is scheduled must
 * start InstallService with the apk path. Running that intent must open exactly one
 * PackageInstaller session for this package and leave the install message in
 * Configuration.mediaDirectory.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.google.common.io.Files;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.Configuration;
import de.greenrobot.event.EventBus;
import schedule.UpdateReadyEvent;
import support.Reset;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.device.DeviceAdmin;

@RunWith(RobolectricTestRunner.class)
public class InstallServiceTest extends Reset {

    @Test
    public void aReadyUpdateIsInstalledInASessionAsDeviceOwner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device ownership is set through the DevicePolicyManager shadow before the service runs.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, DeviceAdmin.class));
        File apk = new File(app.getCacheDir(), "update.apk");
        Files.write(new byte[]{'P', 'K', 3, 4}, apk);

        // the CMS cycle found the update ready: the bus trigger starts the install service
        XmdsServiceReceiver.scheduleAlarm(app);
        EventBus.getDefault().post(new UpdateReadyEvent(apk.getAbsolutePath()));
        // getNextStartedService pops the intent the bus post caused; its extra must carry the
        // absolute apk path.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(InstallService.class.getName(), intent.getComponent().getClassName());
        assertEquals(apk.getAbsolutePath(), intent.getStringExtra("apkLocation"));
        // onHandleIntent is called directly on the created service, so the install work runs on
        // the test thread before the checks.
        Robolectric.buildService(InstallService.class, intent).create().get().onHandleIntent(intent);

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getAllSessions().size());
        assertEquals(app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
        // The message argument shows the actual value on failure.
        assertTrue(Configuration.mediaDirectory, Configuration.mediaDirectory.endsWith("Installed update.apk"));
    }
}
