/*
 * Holds what every XMDS client version shares: the CMS address and server key, process-wide
 * rate-limit deadlines, and static helpers that probe the server before a client is chosen.
 * syncTimeFromXmds sends a plain GET to the address, reads the body as the XMDS version and stores
 * it through LicenceState. On a TLS failure it can call syncClock to set the clock from the CMS
 * over HTTP, then retry itself once. Subclasses supply the SOAP calls behind the abstract methods
 * and send deviceInfo's output when registering.
 */
package app.player.soap;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import app.log.LogEntry;
import app.settings.Configuration;
import app.settings.ErrorReporter;
import app.settings.LicenceState;

public abstract class XmdsBase {
    /**
     * These three fields are static, so all client instances share them. The v4 and v5 clients set
     * the matching one when the server answers 429, to now plus the Retry-After seconds or else
     * five minutes. Each stays null until its first 429.
     */
    public static LocalDateTime registerBlockedUntil;
    public static LocalDateTime logBlockedUntil;
    public static LocalDateTime statsBlockedUntil;

    public final String serverKey;
    public final String address;

    public XmdsBase(String address, String serverKey) {
        this.address = address;
        this.serverKey = serverKey;
    }

    /**
     * Packs manufacturer, brand, model, release and SDK level into one JSON object string. Any
     * exception gives an empty string instead, so the caller always gets a string.
     */
    public static String deviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("manufacturer", Build.MANUFACTURER);
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("version", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("sdk", android.os.Build.VERSION.SDK_INT);
            return deviceInfo.toString();
        } catch (Exception e) {
            // ignore
            return "";
        }
    }

    /**
     * Fetches the CMS clock with a GET on serverAddress plus /clock and passes the raw body to
     * LicenceState.syncClock. The parse pattern is date, a literal T, time to the second, then a
     * numeric zone offset. Throws on a non-2xx status or a missing body.
     */
    public static void syncClock(Context context) throws Exception {
        // Plain HTTP keeps this fetch off TLS, whose certificate checks depend on the device clock
        // that this call is meant to correct.
        URL clockUrl = new URL(Configuration.serverAddress
                .replace("https://", "http://") // use HTTP, not HTTPS
                + "/clock");

        OkHttpClient client = LicenceState.newHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(clockUrl)
                .build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            throw new Exception("Unable to connect to CMS. " + response);
        }
        if (response.body() == null) {
            throw new Exception("Null clock body");
        }
        String result = response.body().string();
        response.body().close();
        LicenceState.syncClock(context, result, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ"));
    }

    /**
     * Contact the XMDS endpoint to determine the version that the CMS is running.
     * As a secondary function, an SSL failure may trigger a date+time sync via HTTP.
     *
     * @param context Android context for updating license state
     * @param address XMDS endpoint to try
     * @param timeSync true if a clock sync with the CMS has already been attempted
     * @return the XMDS version, or 0 on failure
     */
    public static int syncTimeFromXmds(Context context, String address, boolean timeSync) {
        try {
            URL testUrl = new URL(address);

            OkHttpClient client = LicenceState.newHttpClientBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(testUrl)
                    .build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The body must be a bare integer such as "5"; that value is stored and returned.
                // Surrounding whitespace or any other text throws NumberFormatException, which is
                // handled below.
                int result = Integer.parseInt(response.body().string());
                response.body().close();
                LicenceState.setXmdsVersion(context, result);
                return result;
            } else {
                // A non-2xx status ends up in the generic catch below, which logs it and returns
                // 0.
                throw new Exception("Unable to connect to XMDS. " + response);
            }
        } catch (NumberFormatException e) {
            // A successful reply that is not a number is treated as version 3, and 3 is stored
            // just like a parsed version.
            LicenceState.setXmdsVersion(context, 3);
            return 3;
        } catch (SSLException e) {
            ErrorReporter.report(new LogEntry(context, 1, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            // timeSync limits the clock sync to one try per outer call. The recursive retry passes
            // true, so a second SSLException falls through to return 0 instead of looping.
            if (!timeSync && Configuration.timeSyncFromCms) {
                // Try using the CMS to sync the clock, then retry this method.
                try {
                    syncClock(context);
                    return syncTimeFromXmds(context, address, true);
                } catch (Exception e2) {
                    // Log and ignore
                    ErrorReporter.report(new LogEntry(context, 2, "XmdsBase", "Unable to set date, E = " + e2.getClass() + "/" + e2.getMessage()), true);
                }
            }
            // 0 means no version was found, and it is not stored.
            return 0;
        } catch (Exception e) {
            // Log and ignore
            ErrorReporter.report(new LogEntry(context, 2, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            return 0;
        }
    }

    /**
     * Each client returns its protocol number, which the implementations put into the v query
     * parameter of every request URL.
     */
    public abstract int getVersion();

    public abstract String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey, String playerType);

    public abstract byte[] getFile(String fileId, String fileType, long chunkOffset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException;

    public abstract String getSchedule() throws IOException, InterruptedException, XmlPullParserException;

    public abstract String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException;

    public abstract String getResource(int layoutId, String regionId, String mediaId) throws IOException, InterruptedException, XmlPullParserException;

    public abstract boolean submitMediaInventory(String mediaInventory) throws IOException, InterruptedException, XmlPullParserException;

    public abstract String getData(int widgetId) throws Exception;

    public abstract boolean notifyStatus(String status) throws Exception;

    public abstract boolean submitScreenshot(byte[] jpeg) throws Exception;

    public abstract String getWeather() throws Exception;

    public abstract boolean submitLog(String logXml);

    public abstract byte[] getDependency(String fileId, String fileType, long chunkOffset, long chunkSize) throws Exception;

    public abstract boolean reportFaults(String faults) throws Exception;

    public abstract boolean submitStats(String statXml);
}
