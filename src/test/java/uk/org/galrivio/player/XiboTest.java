/*
 * Checks what the application start leaves behind (the application class, the first Timber tree,
 * the ACRA reporter and the default EventBus), and that ACRA writes a silent exception's stack
 * trace into its report directories.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.logging.AndroidLogTree;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;
import support.Reset;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class XiboTest extends Reset {

    @Test
    public void appStartSetsUpReportingLoggingAndTheBus() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Xibo);
        assertTrue(Timber.forest().get(0) instanceof AndroidLogTree);
        assertTrue(ACRA.getErrorReporter().getClass().getName().contains("Impl"));
        // installDefaultEventBus throws EventBusException once a default bus exists, so reaching
        // fail means the start installed none.
        try {
            EventBus.builder().installDefaultEventBus();
            fail("the start installs the default bus");
        } catch (EventBusException expected) {
        }
    }

    @Test
    public void aCrashReportHoldsItsStackTrace() throws Exception {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("silent"));
        // Lets the main looper run queued report work before the files are read.
        ShadowLooper.idleMainLooper();
        StringBuilder reports = new StringBuilder();
        // Both directories are read so the check holds whichever one the report lands in.
        for (String dir : new String[] {"ACRA-unapproved", "ACRA-approved"})
            for (File report : RuntimeEnvironment.getApplication().getDir(dir, 0).listFiles())
                reports.append(new String(Files.readAllBytes(report.toPath())));
        // The collected text is the failure message, so a miss shows what the reports held.
        assertTrue(reports.toString(), reports.toString().contains("IllegalStateException: silent"));
    }
}
