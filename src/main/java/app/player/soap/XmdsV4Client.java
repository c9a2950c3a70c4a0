/*
 * Implements the version 4 XMDS calls as SOAP 1.1 requests sent through OkHttpTransport to
 * address?v=<getVersion()>&method=<name>. Each implemented call builds a SoapObject carrying
 * serverKey and the configured hardwareKey, then makes up to two attempts with a 500 ms pause
 * between them. A success resets LicenceState.call_count; a second failure increments it before
 * rethrowing. SOAP faults and HTTP error statuses are not retried. registerDisplay, submitLog and
 * submitStats turn a 429 into RateLimitException after setting their XmdsBase deadline. getData,
 * getDependency, getWeather and reportFaults throw at once.
 */
package app.player.soap;

import android.util.Base64;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import app.errors.RateLimitException;
import app.settings.Configuration;
import app.settings.LicenceState;

public class XmdsV4Client extends XmdsBase {

    public XmdsV4Client(String address, String serverKey) {
        super(address, serverKey);
    }

    @Override
    public String getData(int widgetId) throws Exception {
        // The message is built with getVersion, so a subclass that inherits this method names its
        // own version.
        throw new Exception("Not available in v" + getVersion());
    }

    @Override
    public byte[] getDependency(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception {
        throw new Exception("Not available in v" + getVersion());
    }

    @Override
    public final byte[] getFile(String fileId, String fileType, long chunkOffset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject request = new SoapObject("", "getFile");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);
        request.addProperty("fileId", "" + fileId);
        request.addProperty("fileType", fileType);
        request.addProperty("chunkOffset", "" + chunkOffset);
        // The size is sent under the property name chuckSize, so renaming this key changes the
        // request the server receives.
        request.addProperty("chuckSize", "" + chunkSize);

        // The envelope is built once and reused on the retry, which sends the same bodyOut again.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        int loop = 0;
        while (true) {
            try {
                // A new transport per attempt means each try gets a fresh connection and
                // OkHttpClient. getVersion is a virtual call, so a subclass's version reaches the
                // URL of this final method.
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=getFile").call("", envelope);

                // Any successful call clears the shared failure count in LicenceState, whichever
                // method raised it.
                LicenceState.call_count = 0;
                // The reply is a single base64 text value that decodes back into the chunk bytes.
                // Text that is not valid base64 throws IllegalArgumentException, which the catch
                // below treats as a retryable failure.
                return Base64.decode((String) ((SoapPrimitive) envelope.getResponse()).getValue(), Base64.DEFAULT);
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
            } catch (Exception ex) {
                // Trace: the first failure sets loop to 1, which is below 2, so the thread sleeps
                // 500 ms and tries again. A second failure sets loop to 2, increments the count
                // and rethrows that second exception, so at most two attempts are made. An
                // interrupt during the pause ends the method with InterruptedException and no
                // second attempt.
                loop++;

                if (loop >= 2) {
                    LicenceState.incrementCallCount();
                    // Java's precise rethrow lets this compile: the try block can throw only the
                    // checked types declared above, so ex needs no wrapping.
                    throw ex;
                }

                // Else sleep for 500ms before trying again.
                Thread.sleep(500);
            }
        }
    }

    @Override
    public final String getResource(int layoutId, String regionId, String mediaId) throws IOException, InterruptedException, XmlPullParserException {

        // The layout id is sent as a decimal string; the region and media ids go out exactly as
        // given.
        SoapObject request = new SoapObject("", "getResource");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);
        request.addProperty("layoutId", "" + layoutId);
        request.addProperty("regionId", regionId);
        request.addProperty("mediaId", mediaId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        int loop = 0;
        while (true) {
            try {
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=getResource").call("", envelope);

                LicenceState.call_count = 0;
                // The result is the reply cast to String, with no further parsing.
                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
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
    }

    @Override
    public int getVersion() {
        // This number is put into every request URL and into the not-available messages.
        return 4;
    }

    @Override
    public String getWeather() throws Exception {
        throw new Exception("Not available in v" + getVersion());
    }

    @Override
    public final boolean submitMediaInventory(String mediaInventory) throws IOException, InterruptedException, XmlPullParserException {
        // The SOAP method is named mediaInventory, both in the body and in the URL's method
        // parameter.
        SoapObject request = new SoapObject("", "mediaInventory");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);
        request.addProperty("mediaInventory", mediaInventory);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        int loop = 0;
        while (true) {
            try {
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=mediaInventory").call("", envelope);

                LicenceState.call_count = 0;
                // Only the exact text true counts as success; "TRUE", "1" or an empty reply all
                // return false without throwing.
                return envelope.getResponse().toString().equals("true");
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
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
    }

    @Override
    public final boolean notifyStatus(String status) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject request = new SoapObject("", "notifyStatus");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);
        request.addProperty("status", status);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        int loop = 0;
        while (true) {
            try {
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=notifyStatus").call("", envelope);

                LicenceState.call_count = 0;
                return envelope.getResponse().toString().equals("true");
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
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
    }

    @Override
    public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String playerType) {
        // The whole body sits in a try whose outer handler rethrows any Throwable through
        // sneakyThrow. This is needed because the signature declares no checked exceptions, while
        // the SOAP call and the sleep can throw them.
        try {
            SoapObject request = new SoapObject("", "registerDisplay");
            request.addProperty("serverKey", serverKey);
            request.addProperty("hardwareKey", Configuration.hardwareKey);
            request.addProperty("displayName", Configuration.displayName);
            request.addProperty("clientType", "android");
            // operatingSystem carries deviceInfo's JSON, or an empty string if it could not be
            // built.
            request.addProperty("operatingSystem", deviceInfo());
            request.addProperty("clientVersion", clientVersion);
            // The int client code is sent as its decimal text, so 123 goes out as "123".
            request.addProperty("clientCode", "" + clientCode);
            request.addProperty("macAddress", macAddress);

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
                    // Only 429 is handled here; any other status is rethrown. Exceptions thrown
                    // inside this catch are not seen by the later catch (Exception) clause, so
                    // neither branch is retried, and both reach the outer Throwable handler.
                    if (ex.getStatusCode() != 429) {
                        throw ex;
                    } else {
                        // Update the global blocked until
                        XmdsBase.registerBlockedUntil = new LocalDateTime().plusMinutes(5);

                        // Expect this header: Retry-After
                        try {
                            // Trace: Retry-After 120 moves the deadline to now plus 120 seconds. A
                            // value that is not an integer, such as an HTTP date, throws
                            // NumberFormatException. The catch below swallows it, leaving the last
                            // deadline that was set.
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
            // sneakyThrow is declared to return RuntimeException only so this line can be a throw
            // statement the compiler accepts as ending the method. The call itself always throws.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean reportFaults(String faults) throws Exception {
        throw new Exception("Not available in v" + getVersion());
    }

    @Override
    public final String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException {

        // Carries no parameters beyond the two keys.
        SoapObject request = new SoapObject("", "requiredFiles");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        int loop = 0;
        while (true) {
            try {
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=requiredFiles").call("", envelope);

                LicenceState.call_count = 0;
                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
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
    }

    @Override
    public final String getSchedule() throws IOException, InterruptedException, XmlPullParserException {
        // The SOAP and URL method name is schedule, not getSchedule.
        SoapObject request = new SoapObject("", "schedule");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        int loop = 0;
        while (true) {
            try {
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=schedule").call("", envelope);

                LicenceState.call_count = 0;
                return (String) envelope.getResponse();
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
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
    }

    @Override
    public final boolean submitLog(String logXml) {
        try {
            SoapObject request = new SoapObject("", "submitLog");
            request.addProperty("serverKey", serverKey);
            request.addProperty("hardwareKey", Configuration.hardwareKey);
            request.addProperty("logXml", logXml);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;

            int loop = 0;
            while (true) {
                try {
                    new OkHttpTransport(address + "?v=" + getVersion() + "&method=submitLog").call("", envelope);

                    LicenceState.call_count = 0;
                    return envelope.getResponse().toString().equals("true");
                } catch (SoapFault ex) {
                    // SOAP faults are rethrown at once without another attempt.
                    throw ex;
                } catch (HttpResponseException ex) {
                    if (ex.getStatusCode() != 429) {
                        throw ex;
                    } else {
                        // Update the global blocked until
                        XmdsBase.logBlockedUntil = new LocalDateTime().plusMinutes(5);

                        // Expect this header: Retry-After
                        try {
                            for (HeaderProperty prop : (List<HeaderProperty>) ex.getResponseHeaders()) {
                                if (prop.getKey().equalsIgnoreCase("Retry-After")) {
                                    XmdsBase.logBlockedUntil = new LocalDateTime().plusSeconds(Integer.parseInt(prop.getValue()));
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
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final boolean submitScreenshot(byte[] screenShot) throws IOException, InterruptedException, XmlPullParserException {
        SoapObject request = new SoapObject("", "submitScreenshot");
        request.addProperty("serverKey", serverKey);
        request.addProperty("hardwareKey", Configuration.hardwareKey);
        // Typing the property as a byte array tells the serializer which marshaller handles the
        // raw JPEG bytes.
        PropertyInfo screenShotPropInfo = new PropertyInfo();
        screenShotPropInfo.setName("screenShot");
        screenShotPropInfo.setType(MarshalBase64.BYTE_ARRAY_CLASS);
        screenShotPropInfo.setValue(screenShot);
        request.addProperty(screenShotPropInfo);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.bodyOut = request;

        // Registering MarshalBase64 on this envelope lets it write the byte array as base64 text.
        // The registration must come before the call serializes bodyOut.
        new MarshalBase64().register(envelope);

        int loop = 0;
        while (true) {
            try {
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=submitScreenshot").call("", envelope);

                LicenceState.call_count = 0;
                return envelope.getResponse().toString().equals("true");
            } catch (SoapFault | HttpResponseException ex) {
                // Don't retry
                throw ex;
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
    }

    @Override
    public final boolean submitStats(String statXml) {
        try {
            SoapObject request = new SoapObject("", "submitStats");
            request.addProperty("serverKey", serverKey);
            request.addProperty("hardwareKey", Configuration.hardwareKey);
            request.addProperty("statXml", statXml);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;

            int loop = 0;
            while (true) {
                try {
                    new OkHttpTransport(address + "?v=" + getVersion() + "&method=submitStats").call("", envelope);

                    LicenceState.call_count = 0;
                    return envelope.getResponse().toString().equals("true");
                } catch (SoapFault ex) {
                    throw ex;
                } catch (HttpResponseException ex) {
                    if (ex.getStatusCode() != 429) {
                        throw ex;
                    } else {
                        // Update the global blocked until
                        XmdsBase.statsBlockedUntil = new LocalDateTime().plusMinutes(5);

                        // Expect this header: Retry-After
                        try {
                            for (HeaderProperty prop : (List<HeaderProperty>) ex.getResponseHeaders()) {
                                if (prop.getKey().equalsIgnoreCase("Retry-After")) {
                                    // For example, Retry-After 30 blocks stats until now plus 30
                                    // seconds.
                                    XmdsBase.statsBlockedUntil = new LocalDateTime().plusSeconds(Integer.parseInt(prop.getValue()));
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
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, and the cast to T is erased at run
        // time, so the original checked exception is thrown unchanged, without wrapping.
        throw (T) thrown;
    }
}
