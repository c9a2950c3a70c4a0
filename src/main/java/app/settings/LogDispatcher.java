/*
 * Uploads stored log rows to the CMS in batches, as a Runnable. run first honours a back-off time
 * set in XmdsBase, then calls sendLogs once, or three times ten seconds apart when retryOnDelay is
 * set. sendLogs prunes rows older than Configuration.maxLogAge and marks up to 100 rows with
 * processing = 1. It turns those rows into one <log> XML document, submits it through the XMDS
 * client, and deletes the marked rows only after the submit returns. A failure anywhere clears the
 * processing flag on every row, so the rows are sent on a later pass.
 */
package app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Locale;

import com.google.common.xml.XmlEscapers;

import org.joda.time.LocalDateTime;
import org.joda.time.base.AbstractPartial;
import org.joda.time.format.DateTimeFormat;

import uk.org.galrivio.player.Xibo;

import app.player.soap.XmdsClientFactory;
import app.data.DatabaseHelper;
import app.data.DispatchState;
import app.log.LogEntry;
import app.player.soap.XmdsBase;

/** Sends the stored logs to the CMS
 */ public final class LogDispatcher implements Runnable
{
    public final Context appContext;
    /**
     * False by default, so the one-argument constructor gives a single send per run.
     */
    public boolean retryOnDelay = false;

    /**
     * @param appContext The application context.
     */
    public LogDispatcher(Context appContext)
    {
        this.appContext = appContext;
    }

    /**
     * @param appContext The application context.
     * @param retryOnDelay True to send three times, ten seconds apart
     */
    public LogDispatcher(Context appContext, boolean retryOnDelay)
    {
        this.appContext = appContext;
        this.retryOnDelay = retryOnDelay;
    }

    /**
     * getColumnIndex returns -1 for an unknown column; throwing here lets the per-row catch in
     * sendLogs log the problem and skip only that row.
     */
    public static int columnIndex(Cursor c, String columnName) throws Exception
    {
        final int index = c.getColumnIndex(columnName);
        if (index < 0) {
            throw new Exception("Invalid column");
        }
        return index;
    }

    /** A stored value as XML text or attribute value: markup characters and quotes escaped, null as "null". */
    public static String xml(String value)
    {
        return XmlEscapers.xmlAttributeEscaper().escape(String.valueOf(value));
    }

    /** Send the Logs we have for this player
     */
    public final void sendLogs()
    {
        Context context = this.appContext;

        try {
            SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();

            // Clean old logs
            if (Configuration.maxLogAge != 0) {
                // With maxLogAge 7, rows whose dt sorts before the timestamp seven days back are
                // deleted; the fixed yyyy-MM-dd HH:mm:ss form makes string order match time order.
                // A value of 0 turns pruning off.
                LocalDateTime d = new LocalDateTime().minusDays(Configuration.maxLogAge);
                int deleted = db.delete("log", "dt < ?", new String[] {
                        d.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                });
                if (deleted > 0) {
                    ErrorReporter.report(new LogEntry(context, 2, "LogDispatch",
                            "Deleted " + deleted + " logs older than " + d.toString("yyyy-MM-dd HH:mm:ss", Locale.getDefault())), true);
                }
            }

            // Don't do anything while the CMS is not reachable
            if (!Xibo.isCmsReachable()) {
                // Returning before any row is marked leaves every log in place for the next run.
                return;
            }

            // Mark up to 100 logs as processing
            ContentValues cv = new ContentValues();
            cv.put("processing", 1);

            // Marks the 100 rows with the lowest _id; an update count of zero means the table is
            // empty, and nothing is submitted.
            if (db.update("log", cv,"_id IN (SELECT _id FROM log ORDER BY _id LIMIT ?)", new String[] { "100" }) > 0) {

                StringBuilder sb = new StringBuilder();
                sb.append("<log>");

                // Reads every row with processing = 1 in time order rather than _id order, so the
                // XML lists entries chronologically.
                try (Cursor cursor = db.query("log", new String[] {"dt", "cat", "method", "event_type", "alert_type", "ref", "message"}, "processing = ?", new String[]{"1"}, null, null, "dt ASC")) {

                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        try {

                            // Rows whose category is event carry event, alert and ref fields; all
                            // other rows carry a method field instead. A row that throws, for
                            // example through a null category, is only logged and left out of the
                            // XML, but it stays marked and is deleted with the batch.
                            if (cursor.getString(columnIndex(cursor, "cat")).equalsIgnoreCase("event")) {
                                sb.append("<trace date=\""
                                        + cursor.getString(columnIndex(cursor, "dt"))
                                        + "\""
                                        + " category=\""
                                        + cursor.getString(columnIndex(cursor, "cat"))
                                        + "\""
                                        + ">"
                                        + "<eventType>" + xml(cursor.getString(columnIndex(cursor, "event_type"))) + "</eventType>"
                                        + "<alertType>" + xml(cursor.getString(columnIndex(cursor, "alert_type"))) + "</alertType>"
                                        + "<ref>" + xml(cursor.getString(columnIndex(cursor, "ref"))) + "</ref>"
                                        + "<message>" + xml(cursor.getString(columnIndex(cursor, "message"))) + "</message>"
                                        + "</trace>");
                            } else {
                                sb.append("<trace date=\""
                                        + cursor.getString(columnIndex(cursor, "dt"))
                                        + "\""
                                        + " category=\""
                                        + cursor.getString(columnIndex(cursor, "cat"))
                                        + "\""
                                        + ">"
                                        + "<method>" + xml(cursor.getString(columnIndex(cursor, "method"))) + "</method>"
                                        + "<message>" + xml(cursor.getString(columnIndex(cursor, "message"))) + "</message>"
                                        + "</trace>");
                            }
                        } catch (Exception e) {
                            Log.w("XFA:LogDispatch", e.getMessage());
                        }
                        cursor.moveToNext();
                    }
                }

                // if code gets here then all worked so delete records
                sb.append("</log>");
                // If submitLog throws, the delete below is skipped and the outer catch unmarks the
                // rows, so they are submitted again later.
                XmdsClientFactory.getXmds(context).submitLog(sb.toString());
                db.delete("log", "processing = ?", new String[]{"1"});

                // Record when the logs were last sent
                DispatchState.lastDispatch = new LocalDateTime();
            }
        } catch (Exception e) {
            // Set not processing again, maybe a temporary connection issue
            ContentValues cv = new ContentValues();
            cv.put("processing", 0);

            try {
                // There is no where clause, so every row gets processing = 0, including rows that
                // were never part of this batch.
                DatabaseHelper.getInstance(context).getDatabase().update("log", cv, null, null);
            } catch (Exception ignored) {
                // We failed to set the logs back to a nonprocessing state
            }

            ErrorReporter.report(new LogEntry(context, 2, "LogDispatch", "Problem sending logs to CMS: " + e.getMessage()), true);
        }
    }

    @Override
    public final void run()
    {
        // Check to see if XMDS has told us to back off
        AbstractPartial backOffUntil = XmdsBase.logBlockedUntil;
        // A null back-off is treated as yesterday, which is never after now, so dispatch goes
        // ahead; a back-off time in the future skips this run entirely.
        if ((backOffUntil == null ? new LocalDateTime().minusDays(1) : backOffUntil).isAfter(new LocalDateTime())) {
            AbstractPartial until = XmdsBase.logBlockedUntil;
            ErrorReporter.report(new LogEntry(this.appContext, 2, "XFA:LogDispatch", "run: XMDS has told us to back-off until "
                    + (until == null ? new LocalDateTime().minusDays(1) : until).toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))), true);
            return;
        }

        // Should we keep running in a retry loop?
        if (retryOnDelay) {
            int retries = 0;

            // sendLogs catches its own exceptions, so the loop ends only after three passes or on
            // an interrupt; every pass, the last included, is followed by a ten-second sleep.
            while (retries < 3) {
                try {
                    sendLogs();

                    // Sleep
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    return;
                }

                retries++;
            }
        } else {
            sendLogs();
        }
    }
}
