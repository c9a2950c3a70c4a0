package app.sync;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import timber.log.Timber;
import uk.org.galrivio.sync.SyncMessage;

/**
 * The sync lead's PUB socket on tcp://*:port: sends each queued SyncMessage to the followers as
 * two frames, the channel (the followers' topic) and then the message.
 */
public class PublishThread extends Thread {
    public final BlockingQueue<SyncMessage> sendQueue = new LinkedBlockingQueue<>();
    private final ZContext context;
    private final int port;
    private volatile boolean running = true;

    public PublishThread(ZContext context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket socket = context.createSocket(SocketType.PUB);
            socket.bind("tcp://*:" + port);

            while (running && !isInterrupted()) {
                SyncMessage message = sendQueue.poll(250, TimeUnit.MILLISECONDS);
                if (message == null)
                    continue;

                socket.sendMore(message.channel);
                socket.send(message.message);
            }
            socket.close();
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            Timber.tag("XFA:PublishThread").e("run: port %s, e = %s", port, e.getMessage());
        }
    }

    /** Stops sending; the socket is closed once the queue has been polled again. */
    public void shutdown() {
        running = false;
    }
}
