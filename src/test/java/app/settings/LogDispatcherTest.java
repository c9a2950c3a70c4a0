/*
 * Tests LogDispatcher sending stored log rows to the CMS's submitLog through a StandInServer.
 * useCms writes the server's address, key and a hardware key to the default preferences and loads
 * them into Configuration. One test has the server ask for a 600-second back-off and checks that
 * the row stays queued, that XmdsBase.logBlockedUntil moves past the wait and that a second run
 * sends nothing. The other checks that markup characters are escaped in the sent XML and that the
 * sent row is deleted.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import java.io.File;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseHelper;
import app.log.LogEntry;
import app.player.soap.XmdsBase;
import standin.StandInServer;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class LogDispatcherTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();

    private void useCms(StandInServer cms) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverAddress", cms.address())
                .putString("serverKey", cms.serverKey).putString("hardwareKey", "display-1").commit();
        Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    @Test
    public void aCmsAskingToBackOffKeepsTheLogsUntilRetryAfter() throws Exception {
        StandInServer cms = StandInServer.start(0, new File("stubs/cms-content"));
        try {
            useCms(cms);
            // Asks the server to answer submitLog with a retry-after of 600 seconds.
            cms.setRetryAfter("submitLog", 600);
            ErrorReporter.report(new LogEntry(context, "XFA:Test", "broken"), true);

            new LogDispatcher(context).run();

            // The first run does reach the server once, and it is that answer which asks for the
            // back-off.
            assertEquals(1, cms.calls("submitLog").size());
            // 590 rather than 600 seconds leaves room for the time spent during the call.
            assertTrue(XmdsBase.logBlockedUntil.isAfter(new LocalDateTime().plusSeconds(590)));
            // The row is still there with processing = 0, so a later run can send it again.
            assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log",
                    "message = ? AND processing = 0", new String[]{"broken"}));

            cms.setRetryAfter("submitLog", -1);
            // Even with the server no longer asking for a back-off, this run makes no call,
            // because logBlockedUntil is still in the future and the call count stays at 1.
            new LogDispatcher(context).run();

            assertEquals(1, cms.calls("submitLog").size());
        } finally {
            cms.stop();
        }
    }

    @Test
    public void aMessageWithMarkupCharactersIsSentAsText() throws Exception {
        StandInServer cms = StandInServer.start(0, new File("stubs/cms-content"));
        try {
            useCms(cms);
            new CmsRegistrar(context).register();
            ErrorReporter.report(new LogEntry(context, "XFA:Test", "width < 5 & height > 2"), true);

            new LogDispatcher(context).run();

            // <, & and > each come out escaped as &lt;, &amp; and &gt; in the message element.
            assertTrue(cms.last("submitLog").get("logXml").contains("<message>width &lt; 5 &amp; height &gt; 2</message>"));
            // Once sent, the row is removed from the log table, which leaves it empty.
            assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(context).getDatabase(), "log"));
        } finally {
            cms.stop();
        }
    }
}
