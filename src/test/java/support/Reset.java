package support;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.BeforeClass;

import app.core.CriteriaManager;
import app.core.FileManager;
import app.core.LocationTracker;
import app.data.DatabaseHelper;
import app.device.NetworkManager;
import app.device.PlatformFactory;
import app.player.soap.XmdsBase;
import app.settings.Configuration;
import app.settings.LicenceState;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;
import log.FaultManager;
import timber.log.Timber;
import uk.org.galrivio.player.Xibo;

/**
 * Robolectric creates the Application again for every test while static state stays in its
 * sandbox: undo what the app's start installs once per process, and put the static settings,
 * state and singletons back as a new process has them.
 */
public abstract class Reset {
    private static final Class<?>[] STATIC_STATE = {Configuration.class, LicenceState.class, XmdsBase.class, Xibo.class,
            FileManager.class, PlatformFactory.class, FaultManager.class, CriteriaManager.class, LocationTracker.class,
            NetworkManager.class};
    private static Map<Field, Object> fresh;

    /** Runs in the sandbox before its first Application is made. */
    @BeforeClass
    public static void rememberFreshState() throws Exception {
        if (fresh != null)
            return;
        fresh = new HashMap<>();
        for (Class<?> type : STATIC_STATE)
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    fresh.put(field, field.get(null));
                }
    }

    @After
    public void resetProcessState() throws Exception {
        // a handler still running on the bus's threads would post to a new default bus
        Field threads = EventBusBuilder.class.getDeclaredField("DEFAULT_EXECUTOR_SERVICE");
        threads.setAccessible(true);
        ThreadPoolExecutor busThreads = (ThreadPoolExecutor) threads.get(null);
        for (int i = 0; i < 100 && busThreads.getActiveCount() > 0; i++)
            Thread.sleep(50);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Timber.uprootAll();
        if (DatabaseHelper.instance != null) {
            DatabaseHelper.instance.close();
            DatabaseHelper.instance = null;
        }
        DateTimeUtils.setCurrentMillisSystem();
        for (Map.Entry<Field, Object> field : fresh.entrySet())
            field.getKey().set(null, field.getValue());
    }
}
