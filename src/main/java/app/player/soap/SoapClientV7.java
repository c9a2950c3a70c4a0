/*
 * Version-7 client that adds dependency chunks, widget data, weather and a fuller display
 * registration on top of SoapClientV6, whose reportFaults it inherits. Each call builds its
 * request without a version property and posts it to address with the version taken from
 * getVersion(). The retry loop matches the older clients: two attempts 500 ms apart, a call-count
 * reset on success and an increment after the second generic failure. Only registerDisplay maps
 * HTTP 429 to a RateLimitException and to a block time stored in the static
 * XmdsBase.registerBlockedUntil field, which the v3 client also writes.
 */
package app.player.soap;

import android.util.Base64;

import java.io.IOException;
import java.util.List;

import lombok.SneakyThrows;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import app.settings.Configuration;
import app.settings.LicenceState;

/**
 * XMDS v7 client
 */
public final class SoapClientV7 extends SoapClientV6
{
    /**
     * Passes both values through SoapClientV6 unchanged.
     */
    public SoapClientV7(String cmsAddress, String cmsKey)
    {
        super(cmsAddress, cmsKey);
    }

    /**
     * Final in a final class, so every URL in this file built from getVersion() reads v=7.
     */
    @Override
    public final int getVersion()
    {
        return 7;
    }

    @Override
    public final byte[] getDependency(String fileId, String fileType, long chunkOffset, long chunkSize)
    throws IOException,
        InterruptedException,
        XmlPullParserException
    {
        // Chunks are keyed by id rather than by a file path; the id, offset and size all go as
        // strings, so an offset of 0 and a size of 524288 are sent as "0" and "524288".
        SoapObject get_dependency = new SoapObject("", "getDependency");
        get_dependency.addProperty("serverKey", serverKey);
        get_dependency.addProperty("hardwareKey", Configuration.hardwareKey);
        get_dependency.addProperty("fileType", fileType);
        get_dependency.addProperty("id", "" + fileId);
        get_dependency.addProperty("chunkOffset", "" + chunkOffset);
        get_dependency.addProperty("chunkSize", "" + chunkSize);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = get_dependency;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                // The method name is getDependency and the version comes from getVersion().
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=" + getVersion() + "&method=getDependency");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // The reply must be a SoapPrimitive holding Base64 text. Any other reply type fails
                // the cast inside the try and is retried like a network error, after callCount has
                // already been reset.
                return Base64.decode((String) ((SoapPrimitive) soapEnvelope.getResponse()).getValue(), Base64.DEFAULT);
            }
            catch (SoapFault e)
            {
                throw e; //rethrow
            }
            catch (HttpResponseException h)
            {
                throw h; //rethrow
            }
            catch (Exception e)
            {
                retry++;

                if (retry >= 2)
                {
                    LicenceState.incrementCallCount();
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }

    @Override
    public final String getData(int widgetId)
    throws IOException,
        InterruptedException,
        XmlPullParserException
    {
        // widgetId is added as an int, not as a string, and no version property is sent.
        SoapObject get_data = new SoapObject("", "getData");
        get_data.addProperty("serverKey", serverKey);
        get_data.addProperty("hardwareKey", Configuration.hardwareKey);
        get_data.addProperty("widgetId", widgetId);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = get_data;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=" + getVersion() + "&method=getData");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // The widget data is returned as the raw String reply; a reply of another type
                // fails the cast and is retried.
                return (String) soapEnvelope.getResponse();
            }
            catch (SoapFault e)
            {
                throw e; //rethrow
            }
            catch (HttpResponseException h)
            {
                throw h; //rethrow
            }
            catch (Exception e)
            {
                retry++;

                if (retry >= 2)
                {
                    LicenceState.incrementCallCount();
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }


    /**
     * Unlike the v3 stub, this sends a request built from just the two keys.
     */
    @Override
    public final String getWeather()
    throws IOException,
        InterruptedException,
        XmlPullParserException
    {
        SoapObject get_weather = new SoapObject("", "getWeather");
        get_weather.addProperty("serverKey", serverKey);
        get_weather.addProperty("hardwareKey", Configuration.hardwareKey);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = get_weather;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=" + getVersion() + "&method=getWeather");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // The weather reply is returned unchanged as a String.
                return (String) soapEnvelope.getResponse();
            }
            catch (SoapFault e)
            {
                throw e; //rethrow
            }
            catch (HttpResponseException h)
            {
                throw h; //rethrow
            }
            catch (Exception e)
            {
                retry++;

                if (retry >= 2)
                {
                    LicenceState.incrementCallCount();
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }


    /**
     * SneakyThrows lets the checked transport, sleep and rate-limit exceptions leave this method
     * without a throws clause.
     */
    @Override
    @SneakyThrows
    public final String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String playerType)
    {
        // Sends the client details that the v3 request lacks: the type is fixed to android, the
        // operating system comes from XmdsBase.deviceInfo(), and clientCode is turned into a
        // string, so 312 is sent as "312". The playerType argument goes under the property
        // licenceResult.
        SoapObject display_register = new SoapObject("", "registerDisplay");
        display_register.addProperty("serverKey", serverKey);
        display_register.addProperty("hardwareKey", Configuration.hardwareKey);
        display_register.addProperty("displayName", Configuration.displayName);
        display_register.addProperty("clientType", "android");
        display_register.addProperty("operatingSystem", XmdsBase.deviceInfo());
        display_register.addProperty("clientVersion", clientVersion);
        display_register.addProperty("clientCode", clientCode + "");
        display_register.addProperty("macAddress", macAddress);
        display_register.addProperty("xmrChannel", xmrChannel);
        display_register.addProperty("xmrPubKey", xmrPubKey);
        display_register.addProperty("licenceResult", playerType);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = display_register;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=" + getVersion() + "&method=registerDisplay");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                return (String) soapEnvelope.getResponse();
            }
            catch (org.ksoap2.SoapFault e)
            {
                throw e; //rethrow
            }
            catch (org.ksoap2.transport.HttpResponseException h)
            {
                // A 429 blocks further registration calls until a default time, or until the time given in Retry-After
                if (h.getStatusCode() == 429)
                {
                    // Writes the static field through XmdsBase, the same field the v3 client sets,
                    // so a 429 from either client updates one shared block time.
                    XmdsBase.registerBlockedUntil = (new LocalDateTime()).plusMinutes(5);

                    try
                    {
                        // A missing header list or a non-numeric Retry-After value lands in the
                        // empty catch and keeps the five-minute default; a value of 300 gives five
                        // minutes as well.
                        for (HeaderProperty hp : (List<HeaderProperty>) h.getResponseHeaders()) {
                            if (hp.getKey().equalsIgnoreCase("Retry-After")) {
                                XmdsBase.registerBlockedUntil = (new LocalDateTime()).plusSeconds(Integer.parseInt(hp.getValue()));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // NOOP
                    }

	                // Thrown inside a catch clause, so it bypasses this try's Exception handler:
	                // there is no retry and no call-count increment.
	                throw new app.errors.RateLimitException();
                }
                else
                {
                    throw h; //rethrow here
                }
            }
            catch (Exception e)
            {
                retry++;

                // A second generic failure adds to the licence call count before the exception is
                // rethrown.
                if (retry >= 2)
                {
                    LicenceState.incrementCallCount();
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }
}
