/*
 * Receives the lead's sync messages on a SUB socket and passes each one to the current activity.
 * It polls this socket alongside a second SUB socket on the control channel, and any message on
 * the control channel ends the loop. Closing the context ends the thread through the exception
 * path instead.
 */
package app.sync;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import timber.log.Timber;
import uk.org.galrivio.sync.ISyncSubscriberActivity;
import uk.org.galrivio.sync.SyncMessage;

/**
 * The follower's SUB socket connected to the lead's publisher (tcp://host:port): hands each
 * message, channel frame then body, to the activity. Stops on the control channel's STOP.
 */
public class SubscribeThread extends Thread {
    public volatile ISyncSubscriberActivity activity;

    private final ZContext context;
    private final String endpoint;

    public SubscribeThread(ZContext context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            subscriber.connect(endpoint);
            // An empty subscription takes every channel.
            subscriber.subscribe(ZMQ.SUBSCRIPTION_ALL);

            ZMQ.Socket control = context.createSocket(SocketType.SUB);
            control.connect(ControlThread.ENDPOINT);
            control.subscribe(ZMQ.SUBSCRIPTION_ALL);

            ZMQ.Poller poller = context.createPoller(2);
            poller.register(subscriber, ZMQ.Poller.POLLIN);
            poller.register(control, ZMQ.Poller.POLLIN);

            while (!isInterrupted()) {
                poller.poll(1000);

                // Index 1 is the control socket, registered second; it is checked first so that a
                // STOP wins over pending sync messages.
                if (poller.pollin(1))
                    break;
                if (!poller.pollin(0))
                    continue;

                String channel = subscriber.recvStr();
                // A message that has only one frame gets an empty body.
                String message = subscriber.hasReceiveMore() ? subscriber.recvStr() : "";

                // Read once into a local, since the volatile field may change between the null
                // check and the call.
                ISyncSubscriberActivity target = activity;
                if (target != null)
                    target.receiveMessage(new SyncMessage(channel, message));
            }

            poller.close();
            subscriber.close();
            control.close();
        } catch (Exception e) {
            // the context was closed
            Timber.tag("XFA:SubscribeThread").d("run: %s stopped: %s", endpoint, e.getMessage());
        }
    }
}
