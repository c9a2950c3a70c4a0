// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: the HTTP connection a transport posts through.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ServiceConnection {
    void connect() throws IOException;

    void disconnect() throws IOException;

    InputStream getErrorStream();

    String getHost();

    String getPath();

    int getPort();

    int getResponseCode() throws IOException;

    /** The response headers as HeaderProperty items. */
    List getResponseProperties() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void setChunkedStreamingMode();

    void setFixedLengthStreamingMode(int contentLength);

    void setRequestMethod(String requestMethod) throws IOException;

    void setRequestProperty(String key, String value) throws IOException;
}
