package app.sync;

import android.os.SystemClock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import timber.log.Timber;
import uk.org.galrivio.sync.ISyncSubscriberActivity;
import uk.org.galrivio.sync.SyncMessage;

/**
 * The follower's REQ socket connected to the lead's ping port (tcp://host:port+1): sends each
 * queued request (the heartbeat's PING) and turns the lead's answer, its uptime clock, into an
 * "H" message to the activity holding the offset to add to the lead's ticks to get ours.
 */
public class RelayThread extends Thread {
    public final BlockingQueue<String> sendQueue = new LinkedBlockingQueue<>();
    /** When the lead last answered (guarded by this); starts at construction. */
    public DateTime lastHeartBeat = new DateTime();
    public volatile ISyncSubscriberActivity activity;

    private final ZContext context;
    private final String endpoint;
    private volatile boolean running = true;

    public RelayThread(ZContext context, String endpoint) {
        this.context = context;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket socket = context.createSocket(SocketType.REQ);
            // an unanswered request must not block the next one; a late answer is dropped
            socket.setReqRelaxed(true);
            socket.setReqCorrelate(true);
            socket.setReceiveTimeOut(5000);
            socket.connect(endpoint);

            while (running && !isInterrupted()) {
                String request = sendQueue.poll(250, TimeUnit.MILLISECONDS);
                if (request == null)
                    continue;

                long sent = SystemClock.uptimeMillis();
                socket.send(request);
                String reply = socket.recvStr();
                if (reply == null)
                    continue;

                // the lead read its clock half way through the round trip
                long received = SystemClock.uptimeMillis();
                long offset = received - (received - sent) / 2 - Long.parseLong(reply);

                synchronized (this) {
                    lastHeartBeat = new DateTime();
                }

                ISyncSubscriberActivity target = activity;
                if (target != null)
                    target.receiveMessage(new SyncMessage("H", String.valueOf(offset)));
            }
            socket.close();
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            Timber.tag("XFA:RelayThread").d("run: %s stopped: %s", endpoint, e.getMessage());
        }
    }

    public void shutdown() {
        running = false;
    }
}
