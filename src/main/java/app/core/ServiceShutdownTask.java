package app.core;

import app.schedule.FlagState;
import app.schedule.WeatherRefreshEvent;
import de.greenrobot.event.EventBus;

/**
 * Mode 0 stops XMR and the web server. Any other mode posts flag and weather refresh events on
 * the bus while the manager is running.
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
                target.stopXmr();
                if (target.webServer != null && target.webServer.wasStarted()) {
                    // closes the listening socket and every open connection, and waits for the
                    // server thread to end
                    target.webServer.stop();
                    target.webServer = null;
                    return;
                }
                return;
            default:
                if (target.running) {
                    EventBus.getDefault().post(new FlagState());
                    EventBus.getDefault().post(new WeatherRefreshEvent());
                    return;
                }
                return;
        }
    }
}
