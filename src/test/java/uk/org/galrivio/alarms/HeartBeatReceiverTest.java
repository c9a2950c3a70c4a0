/*
 * Starts the Player against a StandInServer with a seeded, empty schedule and drives the two
 * receivers it arms. connectivity() swaps the shadow's active network, broadcasts the change and
 * idles the main looper, so the receiver has written its log row before networkAlert() reads the
 * newest "Network Cycle" event from the app database. The test then stops the Player and fires
 * only the alarms aimed at HeartBeatReceiver, expecting the Player to be started again.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.data.DatabaseHelper;
import standin.StandInServer;
import support.Library;
import support.Reset;
import uk.org.galrivio.player.Player;

/** The receivers the started Player arms and registers: the heartbeat and the network watch. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatReceiverTest extends Reset {
    private final Application app = RuntimeEnvironment.getApplication();

    private void connectivity(NetworkInfo network) {
        // A null network means no active connection, which the receiver records as the start of an
        // outage.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the queued broadcast delivery on the main looper before the test reads the
        // log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest "Network Cycle" alert: "alert_type: message". */
    private String networkAlert() {
        try (Cursor cursor = DatabaseHelper.getInstance(app).getDatabase().rawQuery(
                "SELECT alert_type, message FROM log WHERE cat = 'event' AND event_type = 'Network Cycle' ORDER BY _id DESC", null)) {
            // Rows are sorted newest first by _id, so the first row is the latest alert; null is
            // returned when none has been logged.
            return cursor.moveToFirst() ? cursor.getString(0) + ": " + cursor.getString(1) : null;
        }
    }

    @Test
    public void aLostNetworkIsRecordedAndAPlayerGoneQuietIsBroughtBack() throws Exception {
        StandInServer cms = StandInServer.start(0, new File("stubs/cms-content"));
        try {
            Library.seed(app, cms, "");
            ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();

            // The original network is kept so it can be restored to end the outage.
            NetworkInfo network = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            connectivity(null);
            assertEquals("start: Network down", networkAlert());
            connectivity(network);
            assertTrue(networkAlert(), networkAlert().startsWith("end: Network up after"));

            // the Player left the screen; its heartbeat finds it inactive and starts it again
            player.pause().stop();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // Alarms are matched on the target component of their saved intent, so no other
            // scheduled alarm is fired.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                if (HeartBeatReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                    alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
            // The heartbeat's restart shows up as the next started activity, naming the Player
            // class.
            assertEquals(Player.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            cms.stop();
        }
    }
}
