package tipc;

import transport.TransportClient;

import services.HttpService;
import app.core.ScheduleManager;

import app.settings.LicenceState;

public final class TipcClient extends TransportClient {
    public TipcClient(LicenceState config, HttpService http, ScheduleManager commandManager) {
        super(config, http, commandManager);
        throw new UnsupportedOperationException("TODO implement tipc");
    }
}
