package app.sync;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import timber.log.Timber;

/**
 * The sync subscriber service's internal control channel: a PUB socket on ENDPOINT (inproc, so
 * only the threads of the same context hear it). shutdown() sends STOP on it, which ends the
 * threads listening there.
 */
public class ControlThread extends Thread {
    public static final String ENDPOINT = "inproc://sync-control";
    public static final String STOP = "STOP";

    private final ZContext context;
    private volatile boolean running = true;

    public ControlThread(ZContext context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket socket = context.createSocket(SocketType.PUB);
            socket.bind(ENDPOINT);

            while (running && !isInterrupted())
                Thread.sleep(50);

            socket.send(STOP);
            socket.setLinger(100);
            socket.close();
        } catch (InterruptedException e) {
            // stopped
        } catch (Exception e) {
            Timber.tag("XFA:ControlThread").e("run: e = %s", e.getMessage());
        }
    }

    public void shutdown() {
        running = false;
    }
}
