/*
 * Plugs OkHttpServiceConnection into ksoap2's HttpTransportSE. Each time the transport asks for a
 * connection, a fresh OkHttpClient is built from the app's shared builder, using the transport's
 * millisecond timeout for both connect and read.
 */
package app.player.soap;

import java.net.MalformedURLException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

import app.settings.LicenceState;

public final class OkHttpTransport extends HttpTransportSE {

    public OkHttpTransport(String url) {
        super(url);
    }

    @Override
    public ServiceConnection getServiceConnection() throws MalformedURLException {
        OkHttpClient client = LicenceState.newHttpClientBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
        // The same timeout is also set on the wrapped connection itself.
        return new OkHttpServiceConnection(client, url, timeout);
    }

}
