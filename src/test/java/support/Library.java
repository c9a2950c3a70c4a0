package support;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;

import app.core.FileManager;
import app.settings.ErrorReporter;
import app.settings.RequiredFile;
import standin.StandInServer;
import uk.org.galrivio.xmds.XmdsService;

/**
 * A library as the CMS cycle leaves it: files from stubs/cms-content in the player's storage with
 * their checksums saved, a schedule, the CMS address and keys the wizard would have stored, and the
 * local web server on any free port.
 */
public final class Library {
    public static final String DUE = " fromdt=\"2000-01-01 00:00:00\" todt=\"2100-01-01 00:00:00\"";

    /** Each file is "name" (copied as is) or "name=source" (a copy of another content file). */
    public static void seed(Context context, StandInServer cms, String schedule, String... files) throws Exception {
        FileManager fileManager = FileManager.getInstance(context);
        for (String file : files) {
            String[] names = (file + "=" + file).split("=");
            File stored = new File(context.getFilesDir(), names[0]);
            Files.copy(new File("stubs/cms-content", names[1]).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            fileManager.putChecksum(names[0], RequiredFile.md5Of(stored));
        }
        Files.write(new File(context.getFilesDir(), "schedule.xml").toPath(), ("<schedule>" + schedule + "</schedule>").getBytes("UTF-8"));
        fileManager.save(context);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", cms.address()).putString("serverKey", cms.serverKey)
                .putString("hardwareKey", "display-1").putString("serverPort", "0").commit();
    }

    /** Runs the CMS cycle the intent starts, then waits for the downloads, logs, stats and status it queued. */
    public static void runCycle(Intent intent) throws InterruptedException {
        Robolectric.buildService(XmdsService.class, intent).create().get().onHandleIntent(intent);
        awaitQueue();
    }

    /** Waits (at most 30 s) until the app's work queue has run what it was given. */
    public static void awaitQueue() throws InterruptedException {
        ThreadPoolExecutor queue = ErrorReporter.instance.executor;
        for (int i = 0; i < 600 && queue.getCompletedTaskCount() < queue.getTaskCount(); i++)
            Thread.sleep(50);
    }

    public static String layout(int file, int scheduleId) {
        return "<layout file=\"" + file + "\" priority=\"0\" scheduleid=\"" + scheduleId + "\"" + DUE + "/>";
    }
}
