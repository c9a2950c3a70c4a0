package transport;

import app.core.ScheduleManager;
import app.settings.LicenceState;
import services.HttpService;

/**
 * A client of a command transport (TipcClient).
 */
public abstract class TransportClient {
    public final LicenceState config;
    public final HttpService http;
    public final ScheduleManager commandManager;

    public TransportClient(LicenceState config, HttpService http, ScheduleManager commandManager) {
        this.config = config;
        this.http = http;
        this.commandManager = commandManager;
    }
}
