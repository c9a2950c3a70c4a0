// Stand-in replacement for ksoap2 (not served by Maven Central), written from its callers: posts a SOAP 1.1 envelope and reads the reply.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

/** Subclasses supply the connection (getServiceConnection). */
public abstract class HttpTransportSE {
    protected String url;
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public abstract ServiceConnection getServiceConnection() throws IOException;

    /**
     * POSTs the envelope to url. A 200 reply is parsed into the envelope; a 500 reply holding a
     * SOAP Fault puts the fault in the envelope (getResponse throws it); any other status throws
     * HttpResponseException with the response headers.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);

        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(request.length);

            OutputStream os = connection.openOutputStream();
            os.write(request);
            os.flush();
            os.close();

            int status = connection.getResponseCode();
            if (status == 200) {
                InputStream is = connection.openInputStream();
                try {
                    envelope.parse(is);
                } finally {
                    is.close();
                }
                return;
            }

            List headers = connection.getResponseProperties();
            InputStream es = connection.getErrorStream();
            if (status == 500 && es != null) {
                try {
                    envelope.parse(es);
                    if (envelope.bodyIn instanceof SoapFault)
                        return;
                } catch (IOException | XmlPullParserException e) {
                    // Not a SOAP Fault: reported by status below
                } finally {
                    es.close();
                }
            } else if (es != null) {
                es.close();
            }
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, headers);
        } finally {
            connection.disconnect();
        }
    }
}
