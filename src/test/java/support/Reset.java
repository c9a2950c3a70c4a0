package support;

import java.lang.reflect.Field;

import org.junit.After;

import app.data.DatabaseHelper;
import app.device.PlatformFactory;
import app.settings.Configuration;
import app.settings.LicenceState;
import de.greenrobot.event.EventBus;
import log.FaultManager;
import timber.log.Timber;

/**
 * Robolectric creates the Application again for every test while static state stays in its
 * sandbox: undo what the app's start installs once per process, so the next start can run.
 */
public abstract class Reset {
    @After
    public void resetProcessState() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Timber.uprootAll();
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        FaultManager.instance = null;
        Configuration.settingsLoaded = false;
        PlatformFactory.instance = null;
        LicenceState.license_checked = false;
    }
}
