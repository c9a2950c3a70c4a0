package app.settings;

import android.content.ContentValues;
import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.format.DateTimeFormat;

import app.data.DatabaseHelper;
import app.download.DownloadException;
import app.log.LogEntry;
import timber.log.Timber;

/**
 * Writes log lines and alerts to the database for the CMS, and runs the player's background
 * work: downloads, file retrievals, dispatch tasks and status messages to the CMS.
 */
public final class ErrorReporter {
    public static final ErrorReporter instance = new ErrorReporter();
    public static final AtomicInteger pendingStatusMessages = new AtomicInteger();
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Stores the entry for the CMS; audit lines only when the log level is verbose. With echo
     * the line also goes to the Android log.
     */
    public static void report(LogEntry entry, boolean echo) {
        if (echo) {
            Timber.tag(entry.method).i("%s", entry.message);
        }

        if (entry.category.equals("audit") && !Configuration.isLogLevelVerbose()) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("dt", entry.date.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")));
        values.put("cat", entry.category);
        values.put("method", entry.method);
        values.put("event_type", entry.eventType);
        values.put("alert_type", entry.alertType);
        values.put("ref", entry.ref);
        values.put("message", entry.message);
        try {
            DatabaseHelper.getInstance(entry.context).getDatabase().insert("log", null, values);
        } catch (Exception e) {
            Timber.tag("ErrorReporter").e("Unable to store log entry: %s", e.getMessage());
        }
    }

    /**
     * An alert: an event of the given type, alert type ("start", "end" or "both") and reference.
     */
    public static void report(Context context, String eventType, String alertType, String ref, String message) {
        report(new LogEntry(context, eventType, alertType, ref, message), true);
    }

    /**
     * Queues a status message for the CMS.
     */
    public static void post(SettingEvent event) {
        pendingStatusMessages.incrementAndGet();
        instance.executor.execute(event);
    }

    public static int pendingCount() {
        return pendingStatusMessages.get();
    }

    public static void submit(Runnable task) {
        instance.executor.execute(task);
    }

    public static void enqueue(FileRetrievalTask task) {
        task.queue = instance;
        instance.executor.execute(task);
    }

    /**
     * Retrieves the file now, on the calling thread.
     */
    public static void runTask(FileRetrievalTask task) throws DownloadException {
        task.queue = instance;
        task.run();
    }

    public static void queueDownload(DownloadTask task) {
        task.lock = instance;
        instance.executor.execute(task);
    }
}
