package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Strings;

import java.util.concurrent.ThreadLocalRandom;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.base.BaseDateTime;

import app.sync.ControlThread;
import app.sync.RelayThread;
import app.sync.SubscribeThread;
import org.zeromq.ZContext;

/**
 * A service for subscribing to ZMQ channels.
 * On change it passes this information to activities bound to its interface
 *
 */
public class SyncSubscriberService extends Service {

    public String address;
    public int port;
    public ControlThread controlThread;
    public SubscribeThread subscribeThread;
    public RelayThread relayThread;

    public Thread heartbeatThread;
    public ZContext zmqContext = null;

    /**
     * This runnable pings the server at random intervals of 1 to 15 seconds.
     * It's job is to make sure we are still receiving ZMQ messages
     */
    public final Runnable heartbeatTask = new Runnable() { public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
	            if (!Strings.isNullOrEmpty(address)) {
                    // Send a ping to the server
		            relayThread.sendQueue.put("PING");

                    // See if we have a recent return
                    RelayThread relay = relayThread;
                    // Read once into a local so the null check and the later use see the same
                    // thread.
                    if (relay != null) {
                        DateTime lastHeartBeat;
                        // The relay's lock guards lastHeartBeat. Only the read happens inside it.
                        synchronized (relay) {
                            lastHeartBeat = relay.lastHeartBeat;
                        }
                        BaseDateTime threshold = lastHeartBeat.plusSeconds(30);

                        long nowMillis = DateTimeUtils.getInstantMillis(new DateTime());
                        // When the threshold derived from the last heartbeat falls before the
                        // current time, the activity is sent a "T" message with
                        // an empty body.
                        boolean timedOut = threshold.getMillis() < nowMillis;

                        if (timedOut) {
                            // Send a trigger to our relay thread activity
                            ISyncSubscriberActivity activity = relayThread.activity;

                            if (activity != null)
                                activity.receiveMessage(new SyncMessage("T", ""));
                        }
                    }
                }

                // Sleep until we need to fire the heartbeat again
                //producing a random delay here
                Thread.sleep(ThreadLocalRandom.current().nextLong(1000, 15000));
            }
        }
        catch (InterruptedException ex) { /* We got interrupted which is fine */ }
        catch (Exception ex) {
            Log.e("XFA:SyncSubService", "mHeartbeat: " + ex.getClass() + "/" + ex.getMessage());
        }
    }};

    /**
     * This is our heavy lifting stop method which closes out ZMQ and Interrupts the Sync Threads
     */
    public final Runnable stopTask = new Runnable() { public void run() {
        // Control and relay threads get 100 ms after shutdown before the context is closed. The
        // heartbeat is joined first so it stops feeding the relay queue before the relay is
        // stopped.
        try {
            controlThread.shutdown();
            relayThread.shutdown();
            Thread.sleep(100L);

            if (zmqContext != null) {
                zmqContext.close();
                // Cleared so a second run of this task skips the close.
                zmqContext = null;
            }

            if (heartbeatThread != null && heartbeatThread.isAlive()) {
                try {
                    heartbeatThread.interrupt();
                    heartbeatThread.join();
                    // Each field is cleared only after a successful join. An interrupted join
                    // leaves it set.
                    heartbeatThread = null;
                } catch (InterruptedException e) { }
            }

            if (relayThread != null && relayThread.isAlive()) {
                try {
                    relayThread.interrupt();
                    relayThread.join();
                    relayThread = null;
                } catch (InterruptedException e) { }
            }

            if (subscribeThread != null && subscribeThread.isAlive()) {
                try {
                    subscribeThread.interrupt();
                    subscribeThread.join();
                    subscribeThread = null;
                } catch (InterruptedException e) { }
            }

            if (controlThread != null && controlThread.isAlive()) {
                try {
                    controlThread.interrupt();
                    controlThread.join();
                    controlThread = null;
                } catch (InterruptedException e) { }
            }
        } catch (Exception ex) {
            Log.e("XFA:SyncSubService", "Failed to stop cleanly: " + ex.getClass() + "/" + ex.getMessage());
        }
    }};

    // The binder through which a bound activity registers to receive sync messages
    public final SyncSubscriber.SyncSubscriberStub binder = new SyncSubscriber.SyncSubscriberStub() {
        @Override
        public void registerActivity(ISyncSubscriberActivity cb) {
            // The same callback serves both threads, so subscribed messages and relay timeouts
            // reach one activity.
            subscribeThread.activity = cb;
            relayThread.activity = cb;
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        BaseBundle extras = intent.getExtras();

        if (extras == null)
            return null;

        // Set up values for internal use
        address = extras.getString("SYNC_ADDRESS");
        // Missing from the extras, the port defaults to 0.
        port = extras.getInt("SYNC_PORT");
        zmqContext = new ZContext();

        // Start our control thread, which listens internally to this service
        controlThread = new ControlThread(zmqContext);
        controlThread.start();

        // Start the subscribe thread, which listens to the publish ZMQ port
        subscribeThread = new SubscribeThread(zmqContext, this.address + ":" + this.port);
        subscribeThread.start();

        // Start the relay thread, which we use to send messages from the activity to the portal
        relayThread = new RelayThread(zmqContext, this.address + ":" + (this.port + 1));
        relayThread.start();

        // Start the heart beat thread, which PINGs the server on a regular basis
        heartbeatThread = new Thread(heartbeatTask);
        heartbeatThread.start();

        // Return our internal binder
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        /* use the AsyncTask Executor so that everything will get shut down properly */
        AsyncTask.execute(stopTask);

        return super.onUnbind(intent);
    }
}
