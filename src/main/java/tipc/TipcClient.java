package tipc;

import transport.TransportClient;

import services.HttpService;
import services.ScheduleManager;

import config.PlayerConfig;

public final class TipcClient extends TransportClient {
    public TipcClient(PlayerConfig config, HttpService http, ScheduleManager commandManager) {
        super(config, http, commandManager);
        throw new UnsupportedOperationException("TODO implement tipc");
    }
}
