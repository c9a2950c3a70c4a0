package app.sync;

import android.os.SystemClock;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import timber.log.Timber;

/**
 * The sync lead's REP socket on tcp://*:port: answers each follower's PING with the lead's
 * uptime clock, the clock its sync ticks are given in.
 * Runs until its context is closed or it is interrupted.
 */
public class PingThread extends Thread {
    private final ZContext context;
    private final int port;

    public PingThread(ZContext context, int port) {
        this.context = context;
        this.port = port;
    }

    @Override
    public void run() {
        // Not one of the context's own sockets: closing the context ends the receive below, and
        // this thread then closes its socket itself, so the close does not wait on it.
        ZMQ.Socket socket = context.getContext().socket(SocketType.REP);
        try {
            socket.setReceiveTimeOut(250);
            socket.bind("tcp://*:" + port);

            while (!isInterrupted()) {
                String request = socket.recvStr();
                if (request == null)
                    continue;

                socket.send(String.valueOf(SystemClock.uptimeMillis()));
            }
        } catch (Exception e) {
            // the context was closed
            Timber.tag("XFA:PingThread").d("run: port %s, stopped: %s", port, e.getMessage());
        } finally {
            socket.close();
        }
    }
}
