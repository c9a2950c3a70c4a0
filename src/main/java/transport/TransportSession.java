package transport;

import app.core.ScheduleManager;
import app.settings.LicenceState;
import config.HeartbeatMonitor;
import listeners.ConnectionListener;

/**
 * A session of a command transport (TipcSession).
 */
public abstract class TransportSession {
    public final LicenceState config;
    public final HeartbeatMonitor heartbeats;
    public final ScheduleManager scheduleManager;
    public final ConnectionListener listener;
    public final boolean isPip;

    public TransportSession(LicenceState config, HeartbeatMonitor heartbeats, ScheduleManager scheduleManager, ConnectionListener listener, boolean isPip) {
        this.config = config;
        this.heartbeats = heartbeats;
        this.scheduleManager = scheduleManager;
        this.listener = listener;
        this.isPip = isPip;
    }
}
