// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: an HTTP status other than 200 without a SOAP Fault.
package org.ksoap2.transport;

import java.io.IOException;
import java.util.List;

public class HttpResponseException extends IOException {
    private final int statusCode;
    private final List responseHeaders;

    public HttpResponseException(String message, int statusCode, List responseHeaders) {
        super(message);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** HeaderProperty items. */
    public List getResponseHeaders() {
        return responseHeaders;
    }
}
