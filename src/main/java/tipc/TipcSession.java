package tipc;

import transport.TransportSession;

import config.HeartbeatMonitor;
import config.PlayerConfig;

import listeners.ConnectionListener;

import services.ScheduleManager;

public final class TipcSession extends TransportSession {
    public TipcSession(PlayerConfig config, HeartbeatMonitor heartbeats, ScheduleManager scheduleManager, ConnectionListener listener, boolean isPip) {
        super(config, heartbeats, scheduleManager, listener, isPip);
        throw new UnsupportedOperationException("TODO implement Tipc");
    }
}
