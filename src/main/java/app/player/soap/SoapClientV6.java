/*
 * Version-6 client that keeps its parent's behaviour and adds fault reporting over SOAP.
 * reportFaults posts the faults text with serverKey and hardwareKey to address, using the version
 * from getVersion() in the query string. It follows the same two-attempt retry as the other
 * clients: success zeroes LicenceState.call_count, a second generic failure increments it, and
 * SOAP faults or HTTP errors propagate at once.
 */
package app.player.soap;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import app.settings.Configuration;
import app.settings.LicenceState;

/**
 * XMDS v6 client
 */
public class SoapClientV6 extends XmdsV5Client
{
    /**
     * Passes both values unchanged to the parent constructor.
     */
    public SoapClientV6(String cmsAddress, String cmsKey)
    {
        super(cmsAddress, cmsKey);
    }

    @Override
    public int getVersion()
    {
        // SoapClientV7 overrides this, so reportFaults on a V7 client posts to
        // "?v=7&method=reportFaults".
        return 6;
    }

    /**
     * Final, so subclasses inherit this request unchanged; unlike the v3 calls it sends no version
     * property, and the faults text goes under fault.
     */
    @Override
    public final boolean reportFaults(String faults)
    throws IOException,
        InterruptedException,
        XmlPullParserException
    {
        SoapObject report_faults = new SoapObject("", "reportFaults");
        report_faults.addProperty("serverKey", serverKey);
        report_faults.addProperty("hardwareKey", Configuration.hardwareKey);
        report_faults.addProperty("fault", faults);

        SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        env.bodyOut = report_faults;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                // The transport is created inline for each attempt; the URL version follows the
                // runtime class through getVersion().
                new OkHttpTransport(address + "?v=" + getVersion() + "&method=reportFaults").call("", env);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // Only the exact reply "true" counts as success; a null reply throws inside the
                // try and is retried.
                return env.getResponse().toString().equals("true");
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
}
