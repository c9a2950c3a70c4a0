package app.core;

import java.util.ArrayList;
import java.util.logging.Level;

import app.schedule.FlagState;
import app.schedule.WeatherRefreshEvent;
import de.greenrobot.event.EventBus;

/**
 * Mode 0 stops XMR and the web server. Any other mode hands flag and weather refresh events to
 * k3.c_2 while the manager is running.
 */
public final class ServiceShutdownTask implements Runnable {
    public final int mode;
    public final DisplayManager target;

    public ServiceShutdownTask(DisplayManager target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                DisplayManager manager = target;
                manager.stopXmr();
                if (manager.webServer != null && manager.webServer.c != null && manager.webServer.e != null) {
                    m3.a_2 server = manager.webServer;
                    try {
                        // close the listening socket, then both streams of every open connection
                        m3.a_2.g(server.c);
                        m3.a_2.f_2 connections = (m3.a_2.f_2) server.f;
                        // A copy is iterated so that changes to the connection list while closing
                        // do not break the loop.
                        for (m3.a_2.b_2 connection : new ArrayList<>(connections.b)) {
                            m3.a_2.g(connection.c);
                            m3.a_2.g(connection.d);
                        }
                        Thread serverThread = server.e;
                        if (serverThread != null) {
                            // Waits for the server thread to end before the reference is dropped.
                            serverThread.join();
                        }
                    } catch (Exception exception) {
                        m3.a_2.k.log(Level.SEVERE, "Could not stop all connections", exception);
                    }
                    // Cleared even when closing failed above.
                    manager.webServer = null;
                    return;
                }
                return;
            default:
                if (target.running) {
                    EventBus bus = EventBus.getDefault();
                    bus.post(new FlagState());
                    EventBus.getDefault().post(new WeatherRefreshEvent());
                    return;
                }
                return;
        }
    }
}
