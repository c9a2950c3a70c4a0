/*
 * Exercises LicenceService against a StandInServer in three cases. The first fires the alarm that
 * starts the service and has the check refused after the trial. The second leaves the server
 * silent while the last check is 20 and then 31 days old. The third rejects local replies for
 * another id or version and logs the reason. @Before stores a fixed MAC under the XIBO preferences
 * and the server address and an email in the default preferences, then loads them into
 * Configuration. Each test calls onHandleIntent directly, so the service's work finishes before
 * the assertions.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import app.data.DatabaseHelper;
import app.settings.Configuration;
import app.settings.LicenceState;
import app.settings.LocalLicenceChecker;
import log.FaultManager;
import standin.StandInServer;
import support.Reset;
import uk.org.galrivio.alarms.LicenceServiceReceiver;

@RunWith(RobolectricTestRunner.class)
public class LicenceServiceTest extends Reset {
    /**
     * Sent as the id of the licence request, as the first test checks.
     */
    private static final String MAC = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer cms;

    @Before
    public void startLicenceServer() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit().putString("MAC_ADDRESS", MAC).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("serverAddress", cms.address()).putString("emailAddress", "licence@example.org").commit();
        Configuration.loadSettings(PreferenceManager.getDefaultSharedPreferences(context), context, true);
    }

    @After
    public void stopLicenceServer() {
        cms.stop();
    }

    @Test
    public void theAlarmRunsTheServiceAndARefusedCheckAfterTheTrialLeavesNoLicence() throws Exception {
        // 20 days is 20 * 24 * 60 * 60 * 1000 = 1,728,000,000 ms. The L keeps the product long: 20
        // days still fits in an int, but 25 days (2,160,000,000) would overflow.
        long twentyDaysAgo = System.currentTimeMillis() - 20L * 24 * 60 * 60 * 1000;
        context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit().putLong("INSTALL_DATE", twentyDaysAgo).commit();

        // The 60 given here comes back as a 60000 ms repeat interval, read from the AlarmManager
        // shadow.
        LicenceServiceReceiver.scheduleAlarm(context, 60);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(60000, alarm.getIntervalMs());
        // Sending the alarm's PendingIntent fires the receiver; idling lets it start the service.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LicenceService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LicenceService.class, started).create().get().onHandleIntent(started);

        StandInServer.Call check = cms.last("android_licence");
        assertEquals(MAC, check.get("id"));
        assertEquals("licence@example.org", check.get("email"));
        // After the trial a refusal clears the licence: not licensed, an empty type and a recorded
        // fault.
        assertFalse(LicenceState.isLicensed(context));
        assertEquals("", LicenceState.licence_type);
        assertTrue(FaultManager.hasFaults());
    }

    @Test
    public void withoutAnAnswerALicenceIsNotExtendedAndEndsThirtyDaysAfterTheLastCheck() {
        long day = 24L * 60 * 60 * 1000;
        // day is a long, so 20 * day stays in long arithmetic.
        long twentyDaysAgo = System.currentTimeMillis() - 20 * day;
        SharedPreferences xibo = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE);
        // Installed 40 days ago and licensed, with the last check 20 days ago.
        xibo.edit().putLong("INSTALL_DATE", System.currentTimeMillis() - 40 * day)
                .putBoolean("LICENSED", true).putLong("LAST_LICENSE_CHECK", twentyDaysAgo).commit();
        // The /unanswered path is where the service now sends its check, and the test expects no
        // licence answer from it.
        Configuration.serverAddress = cms.address() + "/unanswered";

        Robolectric.buildService(LicenceService.class).create().get().onHandleIntent(new Intent());
        assertTrue(LicenceState.isLicensed(context));
        // The unchanged LAST_LICENSE_CHECK shows the failed call did not extend the licence.
        assertEquals(twentyDaysAgo, xibo.getLong("LAST_LICENSE_CHECK", 0));

        // Moving the last check to 31 days ago, past the 30 days in the test name, ends the
        // licence on the next run.
        xibo.edit().putLong("LAST_LICENSE_CHECK", System.currentTimeMillis() - 31 * day).commit();
        Robolectric.buildService(LicenceService.class).create().get().onHandleIntent(new Intent());
        assertFalse(LicenceState.isLicensed(context));
    }

    @Test
    public void aReplyForAnotherIdOrVersionIsRejected() throws Exception {
        // Set so the rejection messages reach the log table read below.
        Configuration.logLevel = "audit";
        String version = LicenceState.getVersionName(context);
        // Each reply has three comma-separated fields: an id, a version and a third field. The
        // first handler changes only the id, the second only the version.
        cms.addHandler("/other-id/android_licence.php", ex -> reply(ex, "66:55:44:33:22:11," + version + ",c2lnbmF0dXJl"));
        cms.addHandler("/other-version/android_licence.php", ex -> reply(ex, MAC + ",0.0-other,c2lnbmF0dXJl"));

        Configuration.serverAddress = cms.address() + "/other-id";
        assertFalse(LocalLicenceChecker.checkLocalLicence(context));
        Configuration.serverAddress = cms.address() + "/other-version";
        assertFalse(LocalLicenceChecker.checkLocalLicence(context));

        List<String> rejections = new ArrayList<>();
        // Reads the XFA:License messages from the app database's log table in insertion order.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT message FROM log WHERE method = ? ORDER BY _id", new String[] {"XFA:License"})) {
            while (cursor.moveToNext())
                rejections.add(cursor.getString(0));
        }
        // The id case ran first, so its message must come first.
        assertEquals(Arrays.asList("Local Licence rejected, ID mismatch", "Local Licence rejected, version mismatch"), rejections);
    }

    /**
     * Reads the request body fully, then sends 200 with the UTF-8 byte length rather than the
     * string length, and close ends the exchange.
     */
    private static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.getRequestBody().readAllBytes();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
