/*
 * Sends version-3 SOAP requests to a CMS and returns the raw replies as strings, bytes or
 * booleans. Each implemented call builds a SoapObject holding serverKey, the static
 * Configuration.hardwareKey and version 3. It wraps that in a SOAP 1.1 envelope and posts it to
 * address, with v=3 and the method name in the query string. A shared retry pattern allows two
 * attempts 500 ms apart: success sets LicenceState.call_count to 0, a second generic failure calls
 * LicenceState.incrementCallCount and rethrows, and SOAP faults and HTTP error responses skip
 * retrying. Registration, log and stats calls turn an HTTP 429 into a block time and a
 * RateLimitException, while six calls throw an Exception without sending anything.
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
 * XMDS v3 client
 */
public final class SoapClientV3 extends XmdsBase
{
    /**
     * Hands both values to XmdsBase; the address and serverKey fields used by every request here
     * are inherited rather than declared in this class.
     */
    public SoapClientV3(String cmsAddress, String cmsKey)
    {
        super(cmsAddress, cmsKey);
    }

    /**
     * Fixed at 3, matching the version property and the v=3 query parameter that each request
     * below writes literally instead of reading from this method.
     */
    @Override
    public final int getVersion()
    {
        return 3;
    }

    /**
     * Requests the required files from the CMS
     *
     * @return String the response
     */
    @Override
    public final String getRequiredFiles()
    throws  IOException,
        InterruptedException,
        XmlPullParserException
    {
        // The request element has no namespace and carries only the three common keys; the version
        // goes as an int here, whereas getFile sends its numeric arguments as strings.
        SoapObject required_files = new SoapObject("", "requiredFiles");
        required_files.addProperty("serverKey", serverKey);
        required_files.addProperty("hardwareKey", Configuration.hardwareKey);
        required_files.addProperty("version", 3);

        // The envelope is built once and reused by every attempt of the retry loop; only the
        // transport is created again on each pass.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = required_files;

        /** Add in Retry Logic **/

        int retry = 0;
        // The loop exits only by return or throw. Trace: a first generic failure sets retry to 1,
        // sleeps 500 ms and tries again; a second sets it to 2, which meets the limit, so at most
        // two requests are made.
        while (true)
        {
            try
            {
                // A new transport per attempt; the query string names the method and fixes the
                // protocol version at 3.
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=requiredFiles");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // The cast expects a String reply; any other type throws ClassCastException inside
                // the try and is then handled like a network error, after call_count has already
                // been reset.
                return (String) soapEnvelope.getResponse();
            }
            catch (SoapFault e)
            {
                // SoapFault and HttpResponseException are caught ahead of the general Exception
                // clause, so both leave at once, with no retry and no change to the licence call
                // count.
                throw e; //rethrow
            }
            catch (HttpResponseException h)
            {
                throw h; //rethrow
            }
            catch (Exception e)
            {
                // Counts only failures that are neither SOAP faults nor HTTP error statuses, such
                // as I/O errors or unexpected reply types.
                retry++;

                // Below the limit the else branch sleeps 500 ms before the next attempt; an
                // InterruptedException from that sleep escapes the catch clause and is neither
                // retried nor counted.
                if (retry >= 2)
                {
                    // Only the final failed attempt raises the licence call count, and the
                    // rethrown exception keeps its original type for the caller.
                    LicenceState.incrementCallCount();
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }

    /**
     * Gets a chunk of the file at the given filePath as a byte array
     */
    @Override
    public final byte[] getFile(String filePath, String fileType, long offset, long chunkSize)
    throws IOException,
        InterruptedException,
        XmlPullParserException
    {
        // Adds the file path, type and chunk bounds to the common keys; offset and size are turned
        // into decimal strings, so an offset of 1048576 is sent as "1048576" under chunkOffset and
        // the size under chuckSize.
        SoapObject file = new SoapObject("", "getFile");
        file.addProperty("serverKey", serverKey);
        file.addProperty("hardwareKey", Configuration.hardwareKey);
        file.addProperty("version", 3);
        file.addProperty("filePath", filePath);
        file.addProperty("fileType", fileType);
        file.addProperty("chunkOffset", "" + offset);
        file.addProperty("chuckSize", "" + chunkSize);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = file;

        /** Add in Retry Logic **/

        int retry = 0;
        while (true)
        {
            try
            {
                // Same per-attempt transport pattern as requiredFiles, with the method name
                // getFile in the query string.
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=getFile");
                // After this call the reply must be a SoapPrimitive holding Base64 text. A
                // different reply type or malformed Base64 throws inside the try and is retried.
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // Decode the response
                return Base64.decode((String) ((SoapPrimitive) soapEnvelope.getResponse()).getValue(), Base64.DEFAULT);
            }
            catch (SoapFault e)
            {
                // SOAP faults from the CMS, such as a rejected key, reach the caller on the first
                // attempt.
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
                    // Reached only after two failed attempts, so a single transient error never
                    // changes the licence call count.
                    LicenceState.incrementCallCount();
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }

    @Override
    public final String getResource(int layoutId, String region_id, String media_id)
    throws IOException, InterruptedException,
        XmlPullParserException
    {
        // layoutId is turned into a string by concatenation, so 42 is sent as "42"; the region and
        // media ids are added as given.
        SoapObject get_resource = new SoapObject("", "getResource");
        get_resource.addProperty("serverKey", serverKey);
        get_resource.addProperty("hardwareKey", Configuration.hardwareKey);
        get_resource.addProperty("version", 3);
        get_resource.addProperty("layoutId", layoutId + "");
        get_resource.addProperty("regionId", region_id);
        get_resource.addProperty("mediaId", media_id);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = get_resource;

        /** Add in Retry Logic **/

        int retry = 0;
        while (true)
        {
            try
            {
                // Posts to the getResource method at protocol version 3.
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=getResource");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // The resource text is returned exactly as the CMS sent it, without parsing.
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
                    // Second failure: the call count is raised above, then the last exception is
                    // rethrown to the caller.
                    throw e;
                }
                else
                    Thread.sleep(500);
            }
        }
    }

    /**
     * Throws before any request is built, so LicenceState.call_count is not touched; SoapClientV7
     * overrides this with a real request.
     */
    @Override
    public final byte[] getDependency(String fileId, String fileType, long chunkOffset, long chunkSize)
    throws Exception
    {
        throw new Exception("Not available in v3");
    }

    /**
     * Get our schedule
     *
     * @return String the schedule
     */
    @Override
    public final String getSchedule()
    throws IOException,
        InterruptedException,
        XmlPullParserException
    {
        // The request element is named schedule and carries only the three common keys.
        SoapObject schedule = new SoapObject("", "schedule");
        schedule.addProperty("serverKey", serverKey);
        schedule.addProperty("hardwareKey", Configuration.hardwareKey);
        schedule.addProperty("version", 3);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = schedule;

        /** Add in Retry Logic **/

        int retry = 0;
        while (true)
        {
            try
            {
                // The query string uses method=schedule, matching the element name.
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=schedule");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // The schedule reply is returned as a raw String for the caller to parse.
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
     * Throws at once with no request and no change to the call count.
     */
    @Override
    public final String getData(int widgetId)
    throws Exception
    {
        throw new Exception("Not available in v3");
    }

    /**
     * Submit our media inventory to the CMS
     */
    @Override
    public final boolean submitMediaInventory(String xmlString)
    throws IOException, InterruptedException,
        XmlPullParserException
    {
        // The inventory XML is sent as a single string property next to the common keys.
        SoapObject media_inventory = new SoapObject("", "mediaInventory");
        media_inventory.addProperty("serverKey", serverKey);
        media_inventory.addProperty("hardwareKey", Configuration.hardwareKey);
        media_inventory.addProperty("version", 3);
        media_inventory.addProperty("mediaInventory", xmlString);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = media_inventory;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=mediaInventory");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // Exact, case-sensitive comparison: a reply of "true" gives true, while "True" or
                // "1" gives false. A null reply makes toString throw inside the try, so it is
                // retried like a network error.
                return soapEnvelope.getResponse().toString().equals("true");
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
     * Throws at once; no status is sent and the call count is unchanged.
     */
    @Override
    public final boolean notifyStatus(String status) throws Exception
    {
        throw new Exception("Not available in v3");
    }

    /**
     * SneakyThrows lets the checked exceptions from the transport, Thread.sleep and the rethrows
     * leave this method without a throws clause, so callers receive them undeclared.
     */
    @Override
    @SneakyThrows
    public final String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String playerType)
    {
        // Only the display name is added to the common keys for this request.
        SoapObject register_display = new SoapObject("", "registerDisplay");
        register_display.addProperty("serverKey", serverKey);
        register_display.addProperty("hardwareKey", Configuration.hardwareKey);
        register_display.addProperty("version", 3);
        register_display.addProperty("displayName", Configuration.displayName);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = register_display;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=registerDisplay");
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
                    // The default block lasts five minutes from now and stays in place when no
                    // usable Retry-After header is found.
                    registerBlockedUntil = (new LocalDateTime()).plusMinutes(5);

                    try
                    {
                        // Unchecked cast of the header list. A missing list, a non-numeric value
                        // such as an HTTP date, or any other error ends the scan in the empty
                        // catch and keeps the last value set. With Retry-After: 120 the block ends
                        // two minutes from now; if several headers match, the last one parsed
                        // wins.
                        for (HeaderProperty hp : (List<HeaderProperty>) h.getResponseHeaders()) {
                            if (hp.getKey().equalsIgnoreCase("Retry-After")) {
                                registerBlockedUntil = (new LocalDateTime()).plusSeconds(Integer.parseInt(hp.getValue()));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // NOOP
                    }

	                // Thrown from inside a catch clause, so the later catch (Exception) of the
	                // same try never sees it: a 429 is neither retried nor counted toward the
	                // licence call count.
	                throw new app.errors.RateLimitException();
                }
                else
                {
                    // Any HTTP error status other than 429 reaches the caller unchanged on the
                    // first attempt.
                    throw h; //rethrow here
                }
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
     * Throws at once; faults are not reported by this client.
     */
    @Override
    public final boolean reportFaults(String faults) throws Exception
    {
        throw new Exception("Not available in v3");
    }

    /**
     * Throws at once; no screenshot is sent.
     */
    @Override
    public final boolean submitScreenshot(byte[] buf) throws Exception
    {
        throw new Exception("Not available in v3");
    }

    @Override
    @SneakyThrows
    public final boolean submitLog(String xml)
    {
        // The log XML goes under logXml beside the common keys; SneakyThrows lets checked
        // exceptions leave undeclared, as in registerDisplay.
        SoapObject submit_log = new SoapObject("", "submitLog");
        submit_log.addProperty("serverKey", serverKey);
        submit_log.addProperty("hardwareKey", Configuration.hardwareKey);
        submit_log.addProperty("version", 3);
        submit_log.addProperty("logXml", xml);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = submit_log;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=submitLog");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // Only the exact reply "true" counts as accepted; any other text returns false.
                return soapEnvelope.getResponse().toString().equals("true");
            }
            catch (SoapFault e)
            {
                throw e; //rethrow
            }
            catch (HttpResponseException h)
            {
                // A 429 blocks further log submissions until a default time, or until the time given in Retry-After
                if (h.getStatusCode() == 429)
                {
                    // Same Retry-After handling as registerDisplay, but it writes logBlockedUntil,
                    // so a 429 here leaves the registration and stats block times alone.
                    logBlockedUntil = (new LocalDateTime()).plusMinutes(5);

                    try
                    {
                        for (HeaderProperty hp : (List<HeaderProperty>) h.getResponseHeaders()) {
                            if (hp.getKey().equalsIgnoreCase("Retry-After")) {
                                logBlockedUntil = (new LocalDateTime()).plusSeconds(Integer.parseInt(hp.getValue()));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // NOOP
                    }

	                // Escapes without retry or call counting, just as in registerDisplay.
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
     * Submit the Stats
     */
    @Override
    @SneakyThrows
    public final boolean submitStats(String stats)
    {
        // The stats XML goes under statXml beside the common keys.
        SoapObject submit_stats = new SoapObject("", "submitStats");
        submit_stats.addProperty("serverKey", serverKey);
        submit_stats.addProperty("hardwareKey", Configuration.hardwareKey);
        submit_stats.addProperty("version", 3);
        submit_stats.addProperty("statXml", stats);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.bodyOut = submit_stats;

        /** Add in Retry Logic **/
        int retry = 0;
        while (true)
        {
            try
            {
                OkHttpTransport androidHttpTransport = new OkHttpTransport(address + "?v=3&method=submitStats");
                androidHttpTransport.call("", soapEnvelope);

                // Make sure we reset the call count to 0
                LicenceState.call_count = 0;

                // Returns true only for the exact reply "true".
                return soapEnvelope.getResponse().toString().equals("true");
            }
            catch (SoapFault e)
            {
                throw e; //rethrow
            }
            catch (HttpResponseException h)
            {
                // A 429 blocks further stats submissions until a default time, or until the time given in Retry-After
                if (h.getStatusCode() == 429)
                {
                    // Five-minute default, replaced by the Retry-After seconds when that header
                    // parses; it writes only statsBlockedUntil.
                    statsBlockedUntil = (new LocalDateTime()).plusMinutes(5);

                    try
                    {
                        for (HeaderProperty hp : (List<HeaderProperty>) h.getResponseHeaders()) {
                            if (hp.getKey().equalsIgnoreCase("Retry-After")) {
                                statsBlockedUntil = (new LocalDateTime()).plusSeconds(Integer.parseInt(hp.getValue()));
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // NOOP
                    }

	                // A 429 ends the call here without a second attempt.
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
     * Throws at once; weather data has no v3 request.
     */
    @Override
    public final String getWeather() throws Exception
    {
        throw new Exception("Not available in v3");
    }
}
