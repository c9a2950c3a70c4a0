/*
 * Fills the [TIMESTAMP], [LAT] and [LNG] placeholders of a tracking URL and calls it once with a
 * GET, logging the status or the error. The location comes from startLocation when set, else
 * current. The shorter constructors leave both locations null, so latitude and longitude are
 * filled with empty text.
 */
package app.adspace;

import android.content.Context;
import android.location.Location;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;

import app.settings.LicenceState;
import timber.log.Timber;
import time.DateFormats;

/**
 * Calls a tracking URL of an ad (impression or error), with its macros filled in: [TIMESTAMP]
 * the time the ad started, [LAT]/[LNG] where it was shown.
 */
public final class TrackingRequest implements Runnable {
    public final Context context;
    public final String url;
    public final LocalDateTime start;
    public final LocalDateTime end;
    public final Location current;
    public final Location startLocation;

    public TrackingRequest(Context context, String url, LocalDateTime start, LocalDateTime end, Location current, Location startLocation) {
        this.context = context;
        this.url = url;
        this.start = start;
        this.end = end;
        this.current = current;
        this.startLocation = startLocation;
    }

    public TrackingRequest(Context context, String url, LocalDateTime start, LocalDateTime end) {
        this(context, url, start, end, null, null);
    }

    public TrackingRequest(Context context, String url, LocalDateTime start) {
        this(context, url, start, null, null, null);
    }

    @Override
    public void run() {
        // For example, with startLocation null and current at 51.5, -0.12, [LAT] becomes 51.5 and
        // [LNG] becomes -0.12. With both null, each becomes empty.
        Location location = startLocation != null ? startLocation : current;
        // start must not be null, because it is formatted even when the URL has no [TIMESTAMP].
        // replace swaps every occurrence of each placeholder.
        String target = url.replace("[TIMESTAMP]", start.toString(DateFormats.DATE_TIME))
                .replace("[LAT]", location == null ? "" : location.getLatitude() + "")
                .replace("[LNG]", location == null ? "" : location.getLongitude() + "");
        try {
            // Connecting times out after ten seconds, on top of the shared builder's settings.
            OkHttpClient client = LicenceState.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();
            Response response = client.newCall(new Request.Builder().url(target).build()).execute();
            Timber.tag("TrackingRequest").d("run: %s -> %s", target, response.code());
            // Only the status is wanted, so the body is closed unread to free the connection.
            if (response.body() != null)
                response.body().close();
        } catch (Exception e) {
            // Failures, including a malformed URL after substitution, are only logged and the call
            // is not retried.
            Timber.tag("TrackingRequest").e("run: %s, e = %s", target, e.getMessage());
        }
    }
}
