/*
 * Bound service that starts ZMQ publishing when a client binds and forwards messages from its
 * clients. onBind reads a port from the intent extras and creates one ZContext. That context is
 * shared by a PublishThread on the port and a PingThread on the next port, and onBind then returns
 * the stub. sendMessage wraps each non-PING pair in a SyncMessage and puts it on the publish
 * thread's queue. onUnbind runs stopTask on the AsyncTask executor, which shuts publishing down,
 * closes the context, and interrupts and joins whichever thread is still alive.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.sync.PingThread;
import app.sync.PublishThread;
import org.zeromq.ZContext;
import timber.log.Timber;

public class SyncPublisherService extends Service {
	
    public PublishThread publishThread;
    public PingThread pingThread;
    public ZContext zmqContext = null;

    /**
     * The publish thread is told to shut down and given 500 ms before the shared context is
     * closed. Any thread still alive is then interrupted and joined. An exception at any step is
     * logged and skips the remaining steps.
     */
    public final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            try {
                publishThread.shutdown();
                Thread.sleep(500L);

                if (zmqContext != null)
                    zmqContext.close();

                if (publishThread.isAlive()) {
                    try {
                        publishThread.interrupt();
                        publishThread.join();
                    } catch (InterruptedException e) {
                    }
                }


                if (pingThread.isAlive()) {
                    try {
                        pingThread.interrupt();
                        pingThread.join();
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception ex) {
                Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + ex.getClass() + "/" + ex.getMessage());
            }
        }
    };

    public final ISyncPublisherService.ISyncPublisherServiceStub binder = new ISyncPublisherService.ISyncPublisherServiceStub() {

        @Override
        public void sendMessage(String channel, String message) throws RemoteException {

            Timber.tag("XFA:SyncPublishService").i("ISyncPublisherService: sendMessage: Sync Message Received. channel: %s, message %s", channel, message);

            // PING, in any letter case, is dropped here and never reaches the queue.
            if (message.equalsIgnoreCase("PING")) {
                // Pings are not forwarded
            } else {
                if (publishThread != null) {
                    SyncMessage toSend = new SyncMessage();
                    toSend.channel = channel;
                    toSend.message = message;

                    // We send this by putting it in the queue for the Publish thread to grab and
                    // send to the appropriate sync manager
                    try {
                        publishThread.sendQueue.put(toSend);
                    } catch (InterruptedException e) {
                        Log.e("XFA:SyncPublishService", "ISyncPublisherService: interrupted, message not sent.");
                    } catch (Exception e) {
                        // A failed put is only logged, so the message is lost while the caller
                        // still gets a normal reply.
                        Log.e("XFA:SyncPublishService", "ISyncPublisherService: exception, message not sent. E = " + e.getMessage());
                    }
                } else {
                    // With no publish thread the message is refused by throwing RemoteException
                    // instead of being queued.
                    throw new RemoteException("Publisher disconnected");
                }
            }
        }

        @Override
        public void registerCallback(PublisherActivity cb) {
        }
    };

    @Override
    public final IBinder onBind(Intent intent) {
        BaseBundle extras = intent.getExtras();

        // With no extras, no context or threads are created and no binder is returned.
        if (extras == null)
            return null;

        // A missing key reads as 0. For example, a port of 9590 puts the publish thread on 9590
        // and the ping thread on 9591.
        int port = extras.getInt("SYNC_PUB_PORT");
        Log.v("XFA:SyncPublishService", "onBind: binding a PUB socket to " + port);

        // Each call creates a new context and new threads and overwrites these fields, so stopTask
        // only reaches the latest set.
        zmqContext = new ZContext();
	    publishThread = new PublishThread(zmqContext, port);
	    publishThread.start();
	    pingThread = new PingThread(zmqContext, port + 1);
        pingThread.start();

        // Return our internal binder
        return binder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        Timber.tag("XFA:SyncPublishService").i("onUnbind");

        // The stop sleeps and joins threads, so it runs on the executor rather than on the thread
        // calling onUnbind.
        AsyncTask.execute(stopTask);

        return super.onUnbind(intent);
    }
}
