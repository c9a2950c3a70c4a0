/*
 * Version 5 client: inherits every call from XmdsV4Client, reports version 5, and sends
 * registerDisplay with two extra fields, xmrChannel and xmrPubKey. Because the inherited methods
 * build their URLs and not-available messages from getVersion, they go out with v=5 without being
 * redefined. The two-attempt retry, the call-count updates and the 429 handling in registerDisplay
 * match the version 4 method and write the same registerBlockedUntil deadline.
 */
package app.player.soap;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

import app.errors.RateLimitException;
import app.settings.Configuration;
import app.settings.LicenceState;

public class XmdsV5Client extends XmdsV4Client {

    public XmdsV5Client(String address, String serverKey) {
        super(address, serverKey);
    }

    @Override
    public int getVersion() {
        // The inherited final methods read this value for the v query parameter, so overriding it
        // moves all of them to version 5.
        return 5;
    }

    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String playerType) {
        try {
            SoapObject request = new SoapObject("", "registerDisplay");
            request.addProperty("serverKey", serverKey);
            request.addProperty("hardwareKey", Configuration.hardwareKey);
            request.addProperty("displayName", Configuration.displayName);
            request.addProperty("clientType", "android");
            request.addProperty("operatingSystem", deviceInfo());
            request.addProperty("clientVersion", clientVersion);
            request.addProperty("clientCode", "" + clientCode);
            request.addProperty("macAddress", macAddress);
            // The only change to the request body from version 4: the two XMR fields are added
            // after macAddress and passed as given.
            request.addProperty("xmrChannel", xmrChannel);
            request.addProperty("xmrPubKey", xmrPubKey);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;

            int loop = 0;
            while (true) {
                try {
                    new OkHttpTransport(address + "?v=" + getVersion() + "&method=registerDisplay").call("", envelope);

                    LicenceState.call_count = 0;
                    return (String) envelope.getResponse();
                } catch (SoapFault ex) {
                    // Don't retry
                    throw ex;
                } catch (HttpResponseException ex) {
                    // Any status other than 429 is rethrown unretried. A 429 sets a five-minute
                    // default, replaced by the Retry-After seconds when they parse. The
                    // RateLimitException then leaves through the outer Throwable handler, not the
                    // retry catch.
                    if (ex.getStatusCode() != 429) {
                        throw ex;
                    } else {
                        // Update the global blocked until
                        XmdsBase.registerBlockedUntil = new LocalDateTime().plusMinutes(5);

                        // Expect this header: Retry-After
                        try {
                            for (HeaderProperty prop : (List<HeaderProperty>) ex.getResponseHeaders()) {
                                if (prop.getKey().equalsIgnoreCase("Retry-After")) {
                                    XmdsBase.registerBlockedUntil = new LocalDateTime().plusSeconds(Integer.parseInt(prop.getValue()));
                                }
                            }
                        } catch (Exception ex2) {
                            // Ignore
                        }

                        // Throw a rate limit error
                        throw new RateLimitException();
                    }
                } catch (Exception ex) {
                    loop++;

                    if (loop >= 2) {
                        LicenceState.incrementCallCount();
                        throw ex;
                    }

                    // Else sleep for 500ms before trying again.
                    Thread.sleep(500);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the caught Throwable unchanged, including checked exceptions, even though
            // the signature declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // A copy is needed here because XmdsV4Client's version is private and not visible to this
        // subclass; it behaves the same.
        throw (T) thrown;
    }
}
