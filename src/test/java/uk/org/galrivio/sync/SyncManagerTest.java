/*
 * Runs a lead and a follower SyncManager in one process over loopback ports, checking the
 * heartbeat, the stale-sync report and the switch to a sync layout at the lead's tick, plus two
 * binder-level checks of the publisher interfaces. Each test binds real services on a fresh
 * publisher port pair set up in @Before. @After stops the publisher and subscriber, then waits on
 * AsyncTask's serial executor so the services are gone before the next test. TickedId events
 * posted on the default EventBus are collected in a blocking queue once the test registers itself.
 */
package uk.org.galrivio.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.LayoutManager;
import app.schedule.TickedId;
import app.schedule.Toggle;
import app.settings.Configuration;
import de.greenrobot.event.EventBus;
import standin.StandInServer;
import support.Library;
import support.Reset;
import timber.log.Timber;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;

/**
 * A lead and a follower in one process, talking over loopback ports; the services are created
 * and bound as Android would (Robolectric's real bound services).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent and read with a timed poll, so a missing event ends the wait instead of
     * hanging.
     */
    private final BlockingQueue<TickedId> started = new LinkedBlockingQueue<>();
    private SyncManager lead;
    private SyncManager follower;
    private StandInServer cms;

    @Before
    public void bindRealServices() throws IOException {
        // Makes Robolectric bind the real service classes; it is cleared again in unbind.
        System.setProperty("robolectric.bindRealServices", "true");
        // freePorts returns a port whose next port is also free, one for the publisher and one for
        // its ping.
        Configuration.syncPublisherPort = freePorts();
    }

    @After
    public void unbind() throws InterruptedException {
        // Either manager can be null when a test failed before configuring it.
        if (lead != null)
            lead.stopPublisher();
        if (follower != null)
            follower.stopSubscriber();
        // Runs the unbind work queued on the main looper before waiting for the services.
        shadowOf(Looper.getMainLooper()).idle();
        // the services stop on AsyncTask's serial executor, which every later AsyncTask.execute waits for
        CountDownLatch stopped = new CountDownLatch(1);
        AsyncTask.execute(stopped::countDown);
        // The result is kept and asserted last, so the property and server are still cleaned up
        // when the wait times out.
        boolean servicesStopped = stopped.await(10, TimeUnit.SECONDS);
        System.clearProperty("robolectric.bindRealServices");
        if (cms != null)
            cms.stop();
        assertTrue("the sync services stop", servicesStopped);
    }

    /**
     * EventBus finds this method by its name and TickedId parameter once the test registers
     * itself.
     */
    public void onEvent(TickedId event) {
        started.add(event);
    }

    /** The lead binds its publisher, the follower (syncGroup = the lead's host) its subscriber. */
    private SyncManager configure(String syncGroup) {
        // Configuration.syncGroup is static and must be set before the manager handles the Toggle.
        Configuration.syncGroup = syncGroup;
        SyncManager manager = new SyncManager(context);
        // Toggle is handed straight to the manager; idling afterwards lets the bind finish on the
        // main looper.
        manager.onEventAsync(new Toggle());
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void theFollowerHearsTheSyncLayoutTheLeadsPlayerStarts() throws Exception {
        follower = configure("127.0.0.1");
        assertTrue(follower.subscriberBound);
        EventBus.getDefault().register(this);

        // the lead is a player whose settings make it lead: its DisplayManager binds the publisher
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        // Layout 1 carries scheduleid 7 and syncEvent 1; 7 is the id the follower is expected to
        // receive.
        Library.seed(context, cms, "<layout file=\"1\" priority=\"0\" scheduleid=\"7\" syncEvent=\"1\"" + Library.DUE + "/>",
                "1.xlf", "circle.png");
        // These preferences make the player the lead: syncGroup "lead" and the same port the
        // follower subscribes to.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("syncGroup", "lead")
                .putString("syncPublisherPort", "" + Configuration.syncPublisherPort).commit();
        lead = Robolectric.buildActivity(Player.class).setup().get().displayManager.syncManager;

        // the follower's ping is answered, and the lead's start of schedule 7 reaches the follower
        TickedId event = null;
        // At most 60 rounds of one simulated second plus a 100 ms real wait, about 6 s of real
        // time; the loop ends at the first event.
        for (int i = 0; i < 60 && event == null; i++) {
            idle(1);
            event = started.poll(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(lead.publisherBound);
        // A set lastSyncHeartbeat shows the follower's ping was answered.
        assertNotNull(Xibo.lastSyncHeartbeat);
        assertNotNull(event);
        assertEquals(7, event.scheduleId);
    }

    @Test
    public void aFollowerNotHearingItsLeadFor30SecondsReportsTheSyncAsOld() throws Exception {
        BlockingQueue<String> errors = new LinkedBlockingQueue<>();
        // The planted tree keeps only the stale-sync message and ignores all other logging.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (message.startsWith("mSyncSubscriber: Last Sync Message is old"))
                    errors.add(message);
            }
        });

        // nobody answers on the lead's ports
        follower = configure("127.0.0.1");
        assertTrue(follower.subscriberBound);

        // 31 s pass without a heartbeat; the next ping (1 to 15 s apart) finds it stale
        DateTimeUtils.setCurrentMillisOffset(31000);
        // The Joda offset moves only Joda time; poll waits up to 20 real seconds, longer than the
        // 15 s maximum gap between pings.
        assertNotNull(errors.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void aFollowerSwitchesToTheSyncLayoutAtTheLeadsTick() throws Exception {
        cms = StandInServer.start(0, new File("stubs/cms-content"));
        // Two schedule entries: layout 1 under schedule 7 in the player's own cycle, and layout 5
        // under schedule 8 marked syncEvent.
        Library.seed(context, cms, Library.layout(1, 7) + "<layout file=\"5\" priority=\"0\" scheduleid=\"8\" syncEvent=\"1\"" + Library.DUE + "/>",
                "1.xlf", "5.xlf=1.xlf", "circle.png");
        // A loopback syncGroup makes this player a follower of a lead on that host.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("syncGroup", "127.0.0.1")
                .putString("syncPublisherPort", "" + Configuration.syncPublisherPort).commit();
        Player player = Robolectric.buildActivity(Player.class).setup().get();
        // layout 1 plays (for 10 s) and the next of our own cycle is prepared
        idle(4);
        follower = player.displayManager.syncManager;
        LayoutManager layoutManager = player.displayManager.layoutManager;
        assertEquals(1, layoutManager.currentLayout.layoutId);

        // the lead starts schedule 8 (a sync layout, so not in our own cycle) 3 s from now
        Xibo.lastTimestamp = 0;
        // The tick is due at uptime + 3000 ms. After 2 s, layout 1 is still current; after 2 more
        // (4 s, past the 3 s mark), layout 5 has taken over.
        EventBus.getDefault().post(new TickedId(8, SystemClock.uptimeMillis() + 3000));
        idle(2);
        assertEquals(1, layoutManager.currentLayout.layoutId);
        idle(2);
        assertEquals(5, layoutManager.currentLayout.layoutId);
    }

    @Test
    public void aCallbackRegisteredThroughTheProxyReachesThePublisher() throws Exception {
        List<PublisherActivity> registered = new ArrayList<>();
        // registerCallback records each callback; sendMessage does nothing.
        ISyncPublisherService.ISyncPublisherServiceStub publisher = new ISyncPublisherService.ISyncPublisherServiceStub() {
            @Override
            public void registerCallback(PublisherActivity callback) {
                registered.add(callback);
            }

            @Override
            public void sendMessage(String channel, String message) {
            }
        };
        PublisherActivity callback = new PublisherActivity();
        // The proxy wraps the stub itself, so the call goes through transact and the stub's
        // onTransact in this process.
        new ISyncPublisherService.ISyncPublisherServiceStub.Proxy(publisher).registerCallback(callback);
        assertEquals(List.of(callback), registered);
    }

    @Test
    public void anAckWithoutAMessageIsTaken() throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token must match the descriptor the stub checks; the single int 0 is the whole
        // payload, with no message after it.
        data.writeInterfaceToken("uk.org.galrivio.sync.ISyncPublisherActivity");
        data.writeInt(0);
        assertTrue(new PublisherActivity().transact(ISyncPublisherActivity.ISyncPublisherActivityStub.TRANSACTION_messageAck, data, reply, 0));
        // Rewinds the reply so readException reads from its start; it throws if the stub wrote an
        // exception.
        reply.setDataPosition(0);
        reply.readException();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A free port whose next port is free too (the publisher and its ping port). */
    private static int freePorts() throws IOException {
        while (true) {
            // Opening both sockets proves both ports free; if port + 1 is taken the IOException
            // leads to another random port.
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (IOException e) {
                // try another
            }
        }
    }
}
