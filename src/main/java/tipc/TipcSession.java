package tipc;

import transport.TransportSession;

import config.HeartbeatMonitor;
import app.settings.LicenceState;

import listeners.ConnectionListener;

import app.core.ScheduleManager;

public final class TipcSession extends TransportSession {
    public TipcSession(LicenceState config, HeartbeatMonitor heartbeats, ScheduleManager scheduleManager, ConnectionListener listener, boolean isPip) {
        super(config, heartbeats, scheduleManager, listener, isPip);
        throw new UnsupportedOperationException("TODO implement Tipc");
    }
}
