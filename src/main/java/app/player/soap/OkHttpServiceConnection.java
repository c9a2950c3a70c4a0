/*
 * Adapts an OkHttp-backed HttpURLConnection to ksoap2's ServiceConnection interface, so ksoap2's
 * HTTP transport sends SOAP requests through an OkHttpClient that the caller supplies. The
 * constructor sets the URL, client and timeouts once, and every other method forwards to that
 * single wrapped connection. As with any HttpURLConnection, the request method, headers and
 * streaming mode must be set before connecting or opening the output stream. Response headers are
 * flattened into ksoap2 HeaderProperty pairs, and that list is where the clients' 429 handling
 * looks for Retry-After.
 */
package app.player.soap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.internal.huc.OkHttpURLConnection;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

public final class OkHttpServiceConnection implements ServiceConnection {
    /**
     * Public and final: each wrapper has one connection, created in the constructor and never
     * replaced.
     */
    public final OkHttpURLConnection connection;

    public OkHttpServiceConnection(OkHttpClient client, String url, int timeoutMs) throws MalformedURLException {
        connection = new OkHttpURLConnection(new URL(url), client);
        // Caching is off and both directions are on, because a SOAP call writes the envelope as
        // the request body and then reads the reply.
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // The same millisecond value limits both connecting and each read; under HttpURLConnection
        // rules, 0 would mean no limit.
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public String getHost() {
        return connection.getURL().getHost();
    }

    @Override
    public String getPath() {
        return connection.getURL().getPath();
    }

    @Override
    public int getPort() {
        // Per java.net.URL, this returns -1 when the URL names no explicit port, not the scheme's
        // default port.
        return connection.getURL().getPort();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public List getResponseProperties() {
        List<HeaderProperty> result = new LinkedList<>();
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // The status line comes under a null key: not a header (a null key breaks the Retry-After lookups)
                if (key == null)
                    continue;
                List<String> headerValues = headers.get(key);
                // Each value becomes its own HeaderProperty, so a header sent twice gives two
                // entries with the same key.
                for (int i = 0; i < headerValues.size(); i++)
                    result.add(new HeaderProperty(key, headerValues.get(i)));
            }
        }
        // Returns an empty list, not null, when the connection reports no headers.
        return result;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return connection.getInputStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public void setChunkedStreamingMode() {
        // A chunk length of 0 asks HttpURLConnection to use its default chunk size.
        connection.setChunkedStreamingMode(0);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setRequestMethod(String requestMethod) throws ProtocolException {
        connection.setRequestMethod(requestMethod);
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }
}
