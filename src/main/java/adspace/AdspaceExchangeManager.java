/*
 * Keeps a queue of ads fetched from an ad exchange as VAST-style XML, follows wrapper ads to their
 * inline ads, and hands out one ad at a time for playback. refreshAds and getAd build request URLs
 * from Configuration and the current location. request parses the XML into AdspaceItem objects.
 * getAd checks the chosen ad's geofence, media type, aspect ratio and stored file before taking it
 * out of the queue. The ads list is shared with the EventBus handlers and guarded by lock, and
 * those handlers only receive events between setActive(true) and setActive(false).
 */
package adspace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cocoahero.android.geojson.Point;
import com.google.common.base.Strings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.alarms.AdspaceExchangeReceiver;

import app.core.FileManager;
import app.core.LocationTracker;
import timber.log.Timber;
import exceptions.AdException;
import app.util.ActionLogFormatter;
import com.google.gson.JsonObject;
import com.google.gson.Gson;
import schedule.AdRefreshEvent;
import schedule.AdStateChangedEvent;
import schedule.UnwrapAdEvent;
import app.settings.Configuration;
import app.settings.LicenceState;
import app.tasks.DelayedRunnable;
import time.DateFormats;
import util.Assert;
import de.greenrobot.event.EventBus;
import app.settings.ErrorReporter;
import log.FaultManager;

public final class AdspaceExchangeManager {
    public final Context context;
    /**
     * Guards adding to, removing from and scanning ads in refreshAds, removeAd, getAvailableAd and
     * the unwrap handler; refreshAds also synchronizes on this, which is a separate monitor.
     */
    public final Object lock = new Object();
    /**
     * True between setActive(true) and setActive(false); setActive compares it with the new value,
     * so the alarm and the EventBus registration change only on a real transition.
     */
    public boolean active = false;
    /**
     * Set by request when a response lists a prefetch URL not yet in prefetchUrls; refreshAds or
     * the widget path of getAd clears it and posts AdRefreshEvent, whose handler runs prefetch.
     */
    public boolean needsRefresh = false;
    /**
     * Extra prefetch sources collected from wrapper extensions, without duplicates; an entry may
     * be a plain URL or "url||urlProperty||nameProperty", which prefetch splits.
     */
    public final ArrayList<String> prefetchUrls = new ArrayList();
    /**
     * Ads waiting to be shown, in response order; wrappers stay here unresolved until followed,
     * and getAd removes the ads it returns and most of the ads it rejects.
     */
    public final ArrayList<AdspaceItem> ads = new ArrayList();
    /**
     * Share-of-voice value from the x-adspace-sov header of a top-level response; while it is
     * above zero and ads is not empty, refreshAds skips the request unless forced.
     */
    public int sov = 0;
    /**
     * Average duration from the x-adspace-avg-duration header; each top-level response resets it
     * to 10 before reading the header, so a response without that header brings it back to 10.
     */
    public int avgDuration = 10;
    /**
     * Time of the last refreshAds call; it starts one day before construction.
     */
    public LocalDateTime lastRefresh;
    /**
     * Per-partner rate window in seconds, taken from wrapper extensions with a positive limit and
     * read by isRateLimited.
     */
    public final HashMap<String, Integer> rateLimits;
    /**
     * Per-partner time at which a wrapper chain was first followed, stamped in request;
     * isRateLimited counts the window from it.
     */
    public final HashMap<String, LocalDateTime> lastRequestTimes;

    public AdspaceExchangeManager(Context context) {
        this.context = context;
        this.lastRefresh = new LocalDateTime().minusDays(1);
        this.rateLimits = new HashMap();
        this.lastRequestTimes = new HashMap();
    }

    /**
     * Pings each error URL once, synchronously, after replacing [TIMESTAMP] with the current local
     * time and [ERRORCODE] with the code; for example code 302 turns "...&e=[ERRORCODE]" into
     * "...&e=302". The body is closed without being read, and each failure is only logged, so one
     * bad URL does not stop the rest. Each call blocks on the network, so on Android it has to run
     * off the main thread.
     */
    public static void reportError(ArrayList<String> urls, int errorCode) {
        Iterator iterator = urls.iterator();

        while(iterator.hasNext()) {
            String url = (String)iterator.next();

            try {
                OkHttpClient client = LicenceState.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();
                url = url.replace("[TIMESTAMP]", (new LocalDateTime()).toString(DateFormats.DATE_TIME));
                url = url.replace("[ERRORCODE]", errorCode + "");
                Timber.tag("AdspaceExchangeManager").d("reportError: %s", url);
                ResponseBody body = client.newCall((new Request.Builder()).url(url).build()).execute().body();
                if (body != null) {
                    body.close();
                }
            } catch (Exception e) {
                Timber.tag("AdspaceExchangeManager").e("reportError: %s. e = %s", url, e.getMessage());
            }
        }

    }

    /**
     * Downloads a JSON list from baseUrl and queues a PrefetchTask for each listed resource whose
     * stored copy is not valid yet. With propertyUrl and propertyName set, the list holds objects
     * that give the download URL and name through those keys; for example keys src and id on
     * {"src": ..., "id": "42"} give the name "axe_42". Otherwise the list holds URL strings, and
     * the name is "axe_" plus the last path segment, so ".../img/a.png" becomes "axe_a.png". Any
     * failure ends the batch with a log line.
     */
    public final void batchPrefetch(HttpUrl baseUrl, String propertyUrl, String propertyName) {
        Timber.tag("AdspaceExchangeManager").d("batchPrefetch: %s", baseUrl.toString());

        try {
            OkHttpClient client = LicenceState.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();
            Request request = (new Request.Builder()).url(baseUrl).build();
            Response response = client.newCall(request).execute();

            String json;
            try {
                // An unsuccessful status or a missing body becomes an exception, so the outer
                // catch logs it with the status code.
                if (!response.isSuccessful() || response.body() == null) {
                    throw new Exception("Prefetch failed: " + response.code());
                }

                json = response.body().string();
                if (!Strings.isNullOrEmpty(json)) {
                    Gson serializer = new Gson();
                    Context context = this.context;
                    List recordList;
                    Iterator iterator;
                    String resourceUrl;
                    if (propertyUrl != null && propertyName != null) {
                        recordList = (List)serializer.fromJson(json, (new PrefetchListType()).getType());
                        if (recordList.size() > 0) {
                            iterator = recordList.iterator();

                            while(iterator.hasNext()) {
                                JsonObject record = (JsonObject)iterator.next();
                                resourceUrl = record.get(propertyUrl).getAsString();
                                String resourceName = "axe_" + record.get(propertyName).getAsString();
                                // Resources that FileManager already holds as valid are skipped,
                                // so repeating a prefetch only downloads what is missing or
                                // invalid.
                                if (!FileManager.getInstance(context).isResourceValid(context, resourceName)) {
                                    PrefetchTask task = new PrefetchTask(context, resourceUrl, resourceName);
                                    // The task is handed to the executor held by
                                    // ErrorReporter.instance; runner is set first because the
                                    // executor is reached through it.
                                    task.runner = ErrorReporter.instance;
                                    task.runner.executor.execute(task);
                                }
                            }
                        }
                    } else {
                        recordList = (List)serializer.fromJson(json, (new StringListType()).getType());
                        if (recordList.size() <= 0) {
                            Timber.tag("AdspaceExchangeManager").w("batchPrefetch: Nothing to prefetch");
                            return;
                        }

                        iterator = recordList.iterator();

                        while(iterator.hasNext()) {
                            resourceUrl = (String)iterator.next();
                            String resourceName = "axe_" + Uri.parse(resourceUrl).getLastPathSegment();
                            if (!FileManager.getInstance(context).isResourceValid(context, resourceName)) {
                                PrefetchTask task = new PrefetchTask(context, resourceUrl, resourceName);
                                task.runner = ErrorReporter.instance;
                                task.runner.executor.execute(task);
                            }
                        }
                    }

                    // Returning inside the try still runs the finally block, so the response body
                    // is closed on this path as well.
                    return;
                }

                Timber.tag("AdspaceExchangeManager").d("batchPrefetch: nothing to fetch");
            } finally {
                if (response.body() != null) {
                    response.body().close();
                }

            }

        } catch (Exception e) {
            Timber.tag("AdspaceExchangeManager").e("batchPrefetch: e = %s", e.getMessage());
        }
    }

    /**
     * Requests a fresh set of ads only when forced, when sov is zero or less, or when ads is
     * empty. For example, with sov 3, two ads queued and force false, the call only updates
     * lastRefresh. New ads are appended rather than swapped in, so anything still queued stays
     * ahead of them. The method is synchronized on this, so two refreshes never request at once.
     * The append happens under lock so it cannot overlap the list scans.
     */
    public final synchronized void refreshAds(boolean force) {
        this.lastRefresh = new LocalDateTime();
        if (force || this.sov <= 0 || this.ads.size() <= 0) {
            // The URL is adspaceExchangeUrl/request/<hardwareKey>?ownerKey=<serverAddress>, plus
            // lat and lng once LocationTracker has a location.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(Configuration.adspaceExchangeUrl).newBuilder().addPathSegment("request").addPathSegment(Configuration.hardwareKey).addQueryParameter("ownerKey", Configuration.serverAddress);
            if (LocationTracker.locationUpdated) {
                urlBuilder.addQueryParameter("lat", LocationTracker.currentLocation.getLatitude() + "").addQueryParameter("lng", LocationTracker.currentLocation.getLongitude() + "");
            }

            // A top-level, non-nested request updates sov and avgDuration from the headers and may
            // return wrappers unresolved; a failed request returns an empty list, which adds
            // nothing.
            ArrayList ads = this.request(urlBuilder.build(), null, false);
            synchronized(this.lock) {
                this.ads.addAll(ads);
                // needsRefresh was set during parsing if a new prefetch URL appeared; posting
                // AdRefreshEvent lets the async handler run prefetch.
                if (this.needsRefresh) {
                    this.needsRefresh = false;
                    EventBus.getDefault().post(new AdRefreshEvent());
                }
            }

        }
    }

    @SneakyThrows
    public final AdspaceItem getAd(String partnerId, int width, int height, boolean isWidget) {
        Timber.tag("AdspaceExchangeManager").d("getAd: width = %s, height = %s, isWidget = %s, partner = %s", width, height, isWidget, partnerId);
        AdspaceItem ad;
        HttpUrl.Builder urlBuilder;
        if (isWidget) {
            // The widget URL adds isUseWidget=1 and, when given, the partner id; the ads it
            // returns are never added to the queue.
            urlBuilder = HttpUrl.parse(Configuration.adspaceExchangeUrl).newBuilder().addPathSegment("request").addPathSegment(Configuration.hardwareKey).addQueryParameter("ownerKey", Configuration.serverAddress).addQueryParameter("isUseWidget", "1");
            if (LocationTracker.locationUpdated) {
                urlBuilder.addQueryParameter("lat", LocationTracker.currentLocation.getLatitude() + "").addQueryParameter("lng", LocationTracker.currentLocation.getLongitude() + "");
            }

            if (!Strings.isNullOrEmpty(partnerId)) {
                urlBuilder.addQueryParameter("partner", partnerId);
            }

            // Only the first returned item is used; a wrapper that did not resolve to an inline ad
            // is rejected.
            ArrayList<AdspaceItem> ads = this.request(urlBuilder.build(), null, true);
            if (ads.isEmpty()) {
                throw new AdException();
            }

            ad = ads.get(0);
            if (ad.isWrapper && !ad.resolved) {
                throw new AdException("Wrapper not resolved");
            }

            if (this.needsRefresh) {
                this.needsRefresh = false;
                EventBus.getDefault().post(new AdRefreshEvent());
            }
        } else {
            // Non-widget requests only read the queue; getAvailableAd may also post UnwrapAdEvent
            // so that a wrapper is followed for a later call.
            boolean hasAds = this.ads.size() > 0;
            if (!hasAds) {
                throw new AdException();
            }

            try {
                ad = this.getAvailableAd();
            } catch (Exception e) {
                Timber.tag("AdspaceExchangeManager").w("getAd: no ad returned, e = %s", e.getMessage());
                // AdStateChangedEvent makes the async handler call refreshAds(false), which
                // refills according to sov and the queue size.
                EventBus.getDefault().post(new AdStateChangedEvent());
                throw new AdException("No ad returned");
            }
        }

        // Geofenced ads are checked against scheduleLocation, and the result is cached on the ad
        // together with the point it was computed for. It is recomputed only when the location
        // point differs. Without a location, or when the fence text throws JSONException, inFence
        // stays false and the ad is rejected.
        if (ad.geoFence) {
            boolean inFence = false;
            if (LocationTracker.locationUpdated) {
                Point locationPoint = new Point(LocationTracker.scheduleLocation.getLatitude(), LocationTracker.scheduleLocation.getLongitude(), LocationTracker.scheduleLocation.getAltitude());
                try {
                    if (ad.geoPoint == null || !ad.geoPoint.equals(locationPoint)) {
                        ad.geoActive = Assert.isInsideGeoFence(locationPoint, ad.geoFenceText);
                        ad.geoPoint = locationPoint;
                    }

                    inFence = ad.geoActive;
                } catch (JSONException e) {
                    Timber.tag("Ad").w("isGeoActive: e = %s", e.getMessage());
                }
            }

            if (!inFence) {
                // AdErrorTask is queued with 0 for the geofence, 1 for the dimensions and 2 for a
                // faulty file. The ad is removed before throwing, so the next call moves on to
                // another ad.
                AsyncTask.execute(new AdErrorTask(this, ad, 0));
                this.removeAd(ad);
                throw new AdException("Outside geofence");
            }
        }

        // The media type prefix picks the playback type: "video/mp4" becomes video, "image/png"
        // becomes image, and anything else is dropped.
        if (ad.mediaType.startsWith("video")) {
            ad.type = "video";
        } else {
            if (!ad.mediaType.startsWith("image")) {
                AsyncTask.execute(new AdDownloadTask(this, ad, 0));
                this.removeAd(ad);
                throw new AdException("Type not recognised");
            }

            ad.type = "image";
        }

        // Non-widget slots must match the creative's aspect ratio exactly in double arithmetic. A
        // 1920x1080 slot accepts a 1280x720 creative, since both are 16/9, but rejects 1080x1920.
        // The casts stop integer division from turning ratios such as 4/3 into 1.
        if (!isWidget && (double)width / height != (double)ad.width / ad.height) {
            AsyncTask.execute(new AdErrorTask(this, ad, 1));
            this.removeAd(ad);
            throw new AdException("Dimensions invalid");
        } else {
            // A creative that is not stored yet starts a download and throws. With at most two
            // attempts, markUsed(true) is called and the ad stays queued for another try; beyond
            // that it is dropped.
            String fileName = ad.getFileName();
            boolean fileExists = FileManager.getStoredFile(this.context, fileName).exists();
            if (!fileExists) {
                AsyncTask.execute(new AdDownloadTask(this, ad, 1));
                if (ad.attempts <= 2) {
                    ad.markUsed(this.context, true);
                } else {
                    this.removeAd(ad);
                }

                throw new AdException("Currently downloading");
            } else {
                // A stored file that FaultManager reports as faulty drops the ad; markUsed(true)
                // is called only while attempts is at most 1.
                boolean isFaulty = FaultManager.isFaulty(ad.getFileName());
                if (isFaulty) {
                    if (ad.attempts <= 1) {
                        ad.markUsed(this.context, true);
                    }

                    AsyncTask.execute(new AdErrorTask(this, ad, 2));
                    this.removeAd(ad);
                    throw new AdException("Creative in fault state");
                } else {
                    // On success the ad is marked used, taken out of the queue, and
                    // AdStateChangedEvent is posted so the queue can be refilled in the
                    // background.
                    ad.markUsed(this.context, false);
                    this.removeAd(ad);
                    EventBus.getDefault().post(new AdStateChangedEvent());
                    Timber.tag("AdspaceExchangeManager").d("getAd: returning %s", ad.id);
                    return ad;
                }
            }
        }
    }

    /**
     * Scans the queue under lock and returns the first ad that is not a wrapper or is a resolved
     * wrapper. An unresolved, not yet deferred wrapper seen before that ad causes one
     * UnwrapAdEvent. For example, [unresolved wrapper W, inline A] returns A and posts the event,
     * and [A, W] returns A without it. [W] alone posts the event and then throws, because nothing
     * is ready. The returned ad stays in the list until getAd removes it.
     */
    public final AdspaceItem getAvailableAd() throws Exception {
        boolean hasAds = this.ads.size() > 0;
        if (hasAds) {
            synchronized(this.lock) {
                AdspaceItem readyAd = null;
                boolean requestUnwrap = false;
                Iterator iterator = this.ads.iterator();

                while(iterator.hasNext()) {
                    AdspaceItem ad = (AdspaceItem)iterator.next();
                    if (!ad.isWrapper || ad.resolved) {
                        readyAd = ad;
                        break;
                    }

                    if (!requestUnwrap && !ad.unwrapDeferred) {
                        requestUnwrap = true;
                    }
                }

                if (requestUnwrap) {
                    Timber.tag("AdspaceExchangeManager").d("getAvailableAd: will call to unwrap an ad, there are %s", this.ads.size());
                    EventBus.getDefault().post(new UnwrapAdEvent());
                }

                if (readyAd != null) {
                    return readyAd;
                }
            }
        }

        throw new Exception("No ad at this time");
    }

    public final int getAvgDuration() {
        return this.avgDuration;
    }

    public final int getAdCount() {
        return this.ads.size();
    }

    public final int getSov() {
        return this.sov;
    }

    /**
     * True only while the partner's window is still running, which needs a non-empty partner id, a
     * positive window in rateLimits and a stored last request time. For example, a 60-second
     * window with the last request 30 seconds ago ends 30 seconds from now, giving true; with the
     * last request 90 seconds ago it gives false. Any missing piece returns false, so a partner
     * without a recorded window is never limited.
     */
    public final boolean isRateLimited(String partnerId) {
        if (Strings.isNullOrEmpty(partnerId)) {
            return false;
        } else if (!this.rateLimits.containsKey(partnerId)) {
            return false;
        } else {
            int rateWindow = this.rateLimits.get(partnerId);
            if (rateWindow <= 0) {
                return false;
            } else if (!this.lastRequestTimes.containsKey(partnerId)) {
                return false;
            } else {
                LocalDateTime lastRequestTime = this.lastRequestTimes.get(partnerId);
                if (lastRequestTime == null) {
                    return false;
                } else {
                    LocalDateTime rateLimitEndTime = lastRequestTime.plusSeconds(rateWindow);
                    LocalDateTime now = new LocalDateTime();
                    return rateLimitEndTime.isAfter(now);
                }
            }
        }
    }

    /**
     * Runs the exchange's own prefetch list first, at
     * adspaceExchangeUrl/prefetch/<hardwareKey>?cmsUrl=<serverAddress>, and then each entry
     * collected in prefetchUrls. Every batchPrefetch call blocks on its HTTP request; here
     * prefetch is called from the async AdRefreshEvent handler.
     */
    public final void prefetch() {
        Timber.tag("AdspaceExchangeManager").d("prefetch");
        HttpUrl prefetchUrl = HttpUrl.parse(Configuration.adspaceExchangeUrl).newBuilder().addPathSegment("prefetch").addPathSegment(Configuration.hardwareKey).addQueryParameter("cmsUrl", Configuration.serverAddress).build();
        this.batchPrefetch(prefetchUrl, null, null);
        Iterator iterator = this.prefetchUrls.iterator();

        while(iterator.hasNext()) {
            String url = (String)iterator.next();

            try {
                String baseUrl = url;
                String urlKey = null;
                String nameKey = null;
                // Entries may be "url||urlProperty||nameProperty"
                if (url.contains("||")) {
                    // The pipes are escaped because split takes a regular expression;
                    // "list||src||id" gives base list, urlKey src and nameKey id. An entry with
                    // only one "||" has no third part, so indexing it throws and the entry is
                    // logged as invalid.
                    String[] prefetchDetails = url.split("\\|\\|");
                    baseUrl = prefetchDetails[0];
                    urlKey = prefetchDetails[1];
                    nameKey = prefetchDetails[2];
                }

                // HttpUrl.parse returns null for text that is not an http or https URL, and such
                // entries are skipped without a log line.
                HttpUrl prefetchUrl2 = HttpUrl.parse(baseUrl);
                if (prefetchUrl2 != null) {
                    this.batchPrefetch(prefetchUrl2, urlKey, nameKey);
                }
            } catch (Exception e) {
                Timber.tag("AdspaceExchangeManager").w(ActionLogFormatter.concat("Invalid prefetch url: ", url));
            }
        }

    }

    /**
     * Removes each queued entry that AdMatchFilter accepts for this ad; holding lock keeps the
     * removal from running during a scan.
     */
    public final void removeAd(AdspaceItem ad) {
        Timber.tag("AdspaceExchangeManager").d("removeAd: %s", ad.id);
        synchronized(this.lock) {
            this.ads.removeIf(new AdMatchFilter(ad));
        }
    }

    /**
     * Fills the [LAT] and [LNG] placeholders of a tag URL from the current location, or with empty
     * strings when no location is known, then fetches it as a non-nested request. wrapperAd is
     * passed on so that the response fills that same item instead of creating a new one.
     */
    public final ArrayList<AdspaceItem> requestUrl(String url, AdspaceItem wrapperAd) {
        if (url.contains("[LAT]") || url.contains("[LNG]")) {
            if (LocationTracker.locationUpdated) {
                url = url.replace("[LAT]", LocationTracker.currentLocation.getLatitude() + "");
                url = url.replace("[LNG]", LocationTracker.currentLocation.getLongitude() + "");
            } else {
                url = url.replace("[LAT]", "");
                url = url.replace("[LNG]", "");
            }
        }

        HttpUrl requestUrl = HttpUrl.parse(url).newBuilder().build();
        return this.request(requestUrl, wrapperAd, false);
    }

    /**
     * Fetches one exchange response and turns the child elements of its root into ads. With
     * wrapperAd null, each element becomes a new AdspaceItem; with wrapperAd set, each element
     * fills in that same object, so following a wrapper completes the ad already in the queue.
     * Wrappers are kept unresolved, followed now, or reported and dropped. Inline ads reached
     * through a wrapper are checked against the wrapper's limits and marked resolved. Failures are
     * logged, a wrapper's error URLs get code 303, and callers then receive an empty list.
     */
    public final ArrayList<AdspaceItem> request(HttpUrl url, AdspaceItem wrapperAd, boolean isNested) {
        Timber.tag("AdspaceExchangeManager").d("request: url: %s, wrapperAd: %s", url.toString(), wrapperAd == null ? null : wrapperAd.id);
        ArrayList<AdspaceItem> ads = new ArrayList();
        // The partner's request time is stamped only while wrapCount is still at or below zero,
        // which is before any nested response has been parsed into the wrapper, so deeper hops do
        // not move the rate window.
        if (wrapperAd != null && wrapperAd.wrapCount <= 0) {
            String partner = wrapperAd.partner;
            if (!Strings.isNullOrEmpty(partner)) {
                this.lastRequestTimes.put(partner, new LocalDateTime());
            }
        }

        boolean added = false;

        try {
            OkHttpClient okClient = LicenceState.newHttpClientBuilder().connectTimeout(10L, TimeUnit.SECONDS).build();
            Request okRequest;
            // A wrapper can ask for POST through its HTTP method extension, and the POST body is
            // empty.
            if (wrapperAd != null && wrapperAd.httpMethod.equalsIgnoreCase("POST")) {
                okRequest = (new Request.Builder()).post(RequestBody.create(null, new byte[0])).url(url).build();
            } else {
                okRequest = (new Request.Builder()).url(url).build();
            }

            Response response = okClient.newCall(okRequest).execute();

            String body;
            try {
                // A failed status, a missing body and an empty body all become exceptions for the
                // outer handler, and the finally block closes the body in every case.
                if (!response.isSuccessful() || response.body() == null) {
                    throw new Exception("Request failed");
                }

                body = response.body().string();
                if (TextUtils.isEmpty(body)) {
                    throw new Exception("Request failed: Empty");
                }
            } finally {
                if (response.body() != null) {
                    response.body().close();
                }

            }

            String header;
            // Headers are read only for top-level responses, so following a wrapper changes
            // neither sov nor avgDuration. A non-numeric sov header is logged and the old value is
            // kept; for avgDuration the reset to 10 stays.
            if (wrapperAd == null) {
                boolean checkSovHeader = Strings.isNullOrEmpty(header = response.header("x-adspace-sov", ""));
                if (!checkSovHeader) {
                    try {
                        this.sov = Integer.parseInt(header);
                    } catch (Exception e) {
                        Timber.tag("AdspaceExchangeManager").w("Error parsing SOV header: " + e.getMessage());
                    }
                }

                this.avgDuration = 10;
                boolean checkAvgDuration = Strings.isNullOrEmpty(header = response.header("x-adspace-avg-duration", ""));
                if (!checkAvgDuration) {
                    try {
                        this.avgDuration = Integer.parseInt(header);
                    } catch (Exception e) {
                        Timber.tag("AdspaceExchangeManager").w("Error parsing SOV header: " + e.getMessage());
                    }
                }
            }

            // The body is parsed as XML; the root's child elements are the ads, and a root with no
            // children counts as an empty response.
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = domFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new InputSource(new StringReader(body)));
            if (!doc.getDocumentElement().hasChildNodes()) {
                throw new Exception("No ads returned this time.");
            } else {
                NodeList nodes = doc.getDocumentElement().getChildNodes();

                // Each child is processed in its own try, so a malformed ad is logged and skipped
                // without losing the others.
                for(int i = 0; i < nodes.getLength(); ++i) {
                    try {
                        // item starts as wrapperAd, and for a top-level response it is replaced by
                        // a new item below.
                        AdspaceItem item = wrapperAd;
                        Node n = nodes.item(i);
                        if (n instanceof Element) {
                            Element ad = (Element)n;
                            if (wrapperAd != null) {
                                ++wrapperAd.wrapCount;
                                Timber.tag("AdspaceExchangeManager").d("request: existing ad with id %s, wrap count %s", wrapperAd.id, wrapperAd.wrapCount);
                            } else {
                                item = new AdspaceItem();
                                item.id = ad.getAttribute("id");
                                Timber.tag("AdspaceExchangeManager").d("request: new ad with id %s", item.id);
                            }

                            NodeList wrapperList = ad.getElementsByTagName("Wrapper");
                            if (wrapperList.getLength() > 0) {
                                item.isWrapper = true;
                                // A wrapper chain stops at five hops. The count rises by one per
                                // nested response, so if the fifth nested response is again a
                                // wrapper, the count reads 5 and its error URLs get 302.
                                if (item.wrapCount >= 5) {
                                    reportError(item.errorUrls, 302);
                                    continue;
                                }

                                NodeList wrapperChildren = wrapperList.item(0).getChildNodes();

                                for(int j = 0; j < wrapperChildren.getLength(); ++j) {
                                    Node node = wrapperChildren.item(j);
                                    if (node instanceof Element) {
                                        Element element = (Element)node;
                                        String nodeName = element.getNodeName();
                                        byte nodeType = -1;
                                        // The hash switch followed by equals maps each known
                                        // Wrapper child name to a code; any other name keeps -1
                                        // and falls to the default case.
                                        switch(nodeName.hashCode()) {
                                            case -587420703:
                                                if (nodeName.equals("VASTAdTagURI")) {
                                                    nodeType = 0;
                                                }
                                                break;
                                            case 67232232:
                                                if (nodeName.equals("Error")) {
                                                    nodeType = 1;
                                                }
                                                break;
                                            case 184043572:
                                                if (nodeName.equals("Extensions")) {
                                                    nodeType = 3;
                                                }
                                                break;
                                            case 2114088489:
                                                if (nodeName.equals("Impression")) {
                                                    nodeType = 2;
                                                }
                                        }

                                        NodeList extensions;
                                        int ei;
                                        Element extensionElement;
                                        String type;
                                        byte extensionType;
                                        switch(nodeType) {
                                            case 0:
                                                // The tag URL, error URLs and impressions are
                                                // trimmed. Because the same item is reused, error
                                                // URLs and impressions pile up across every hop of
                                                // the chain.
                                                item.tagUrl = element.getTextContent().trim();
                                                break;
                                            case 1:
                                                item.errorUrls.add(element.getTextContent().trim());
                                                break;
                                            case 2:
                                                item.impressions.add(element.getTextContent().trim());
                                                break;
                                            case 3:
                                                // Each Extension is dispatched on its type attribute
                                                // with the same hash-then-equals pattern. The two
                                                // spellings of each setting share one case, and
                                                // unknown types are ignored.
                                                extensions = element.getElementsByTagName("Extension");
                                                ei = 0;

                                                while(true) {
                                                    if (ei >= extensions.getLength()) {
                                                        break;
                                                    }

                                                    Node nn = extensions.item(ei);
                                                    if (nn instanceof Element) {
                                                        extensionElement = (Element)nn;
                                                        type = extensionElement.getAttribute("type");
                                                        extensionType = -1;
                                                        switch(type.hashCode()) {
                                                            case -1288666633:
                                                                if (type.equals("prefetch")) {
                                                                    extensionType = 0;
                                                                }
                                                                break;
                                                            case -1110166186:
                                                                if (type.equals("validType")) {
                                                                    extensionType = 2;
                                                                }
                                                                break;
                                                            case -858714822:
                                                                if (type.equals("xiboMaxDuration")) {
                                                                    extensionType = 6;
                                                                }
                                                                break;
                                                            case -663348953:
                                                                if (type.equals("xiboHttpMethod")) {
                                                                    extensionType = 12;
                                                                }
                                                                break;
                                                            case -550170071:
                                                                if (type.equals("xiboIsWrapperOpenImmediately")) {
                                                                    extensionType = 7;
                                                                }
                                                                break;
                                                            case -31614998:
                                                                if (type.equals("xiboPartner")) {
                                                                    extensionType = 8;
                                                                }
                                                                break;
                                                            case 368226296:
                                                                if (type.equals("xiboValidType")) {
                                                                    extensionType = 3;
                                                                }
                                                                break;
                                                            case 371188703:
                                                                if (type.equals("xiboFileScheme")) {
                                                                    extensionType = 10;
                                                                }
                                                                break;
                                                            case 778428242:
                                                                if (type.equals("xiboValidDuration")) {
                                                                    extensionType = 5;
                                                                }
                                                                break;
                                                            case 837233429:
                                                                if (type.equals("xiboPrefetch")) {
                                                                    extensionType = 1;
                                                                }
                                                                break;
                                                            case 865368727:
                                                                if (type.equals("xiboExtendUrl")) {
                                                                    extensionType = 11;
                                                                }
                                                                break;
                                                            case 1428784560:
                                                                if (type.equals("validDuration")) {
                                                                    extensionType = 4;
                                                                }
                                                                break;
                                                            case 1589527632:
                                                                if (type.equals("xiboIsWrapperRateLimit")) {
                                                                    extensionType = 9;
                                                                }
                                                        }

                                                        switch(extensionType) {
                                                            case 0:
                                                            case 1:
                                                                // A new prefetch URL is added once and sets
                                                                // needsRefresh so that a refresh event later runs
                                                                // prefetch; a URL already in the list changes
                                                                // nothing.
                                                                String url2 = extensionElement.getTextContent();
                                                                if (!this.prefetchUrls.contains(url2)) {
                                                                    this.prefetchUrls.add(url2);
                                                                    this.needsRefresh = true;
                                                                }
                                                                break;
                                                            case 2:
                                                            case 3:
                                                                // The comma list is split as is; for example
                                                                // "image/png,image/jpeg" gives two types, which the
                                                                // inline check compares with the media type.
                                                                item.validTypes = Arrays.asList(extensionElement.getTextContent().split(","));
                                                                break;
                                                            case 4:
                                                            case 5:
                                                                item.validDuration = extensionElement.getTextContent();
                                                                break;
                                                            case 6:
                                                                // Integer extensions go through parseInt, so
                                                                // non-numeric text throws and the per-node catch
                                                                // skips the whole element.
                                                                item.maxDuration = Integer.parseInt(extensionElement.getTextContent());
                                                                break;
                                                            case 7:
                                                                // Only the text 1 turns openImmediately on.
                                                                item.openImmediately = Integer.parseInt(extensionElement.getTextContent()) == 1;
                                                                break;
                                                            case 8:
                                                                item.partner = extensionElement.getTextContent();
                                                                break;
                                                            case 9:
                                                                item.rateLimit = Integer.parseInt(extensionElement.getTextContent());
                                                                break;
                                                            case 10:
                                                                item.fileScheme = extensionElement.getTextContent().trim();
                                                                break;
                                                            case 11:
                                                                item.extendUrl = extensionElement.getTextContent().trim();
                                                                break;
                                                            case 12:
                                                                item.httpMethod = extensionElement.getTextContent().trim();
                                                        }
                                                    }

                                                    ++ei;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                // A wrapper without a tag URL cannot be followed, so it is
                                // reported with 302 instead of being kept.
                                if (!Strings.isNullOrEmpty(item.tagUrl)) {
                                    item.resolved = false;
                                    // The partner's rate window is recorded only with a positive
                                    // limit and a partner id, and a later wrapper for the same
                                    // partner overwrites it.
                                    if (item.rateLimit > 0 && !Strings.isNullOrEmpty(item.partner)) {
                                        String partner = item.partner;
                                        int rateLimit = item.rateLimit;
                                        if (!Strings.isNullOrEmpty(partner)) {
                                            this.rateLimits.put(partner, rateLimit);
                                        }
                                    }

                                    // Keep the wrapper for later unless it has to be resolved now
                                    if (isNested) {
                                        // Nested requests, as in the widget path, follow every
                                        // wrapper right away whatever the rate limit.
                                        ads.addAll(this.requestUrl(item.tagUrl, item));
                                        added = true;
                                    } else if (item.wrapCount <= 0 && (!item.openImmediately || this.isRateLimited(item.partner))) {
                                        ads.add(item);
                                        added = true;
                                    } else {
                                        // Otherwise the wrapper is followed now; the result holds
                                        // this same item once its inline ad resolves, and is empty
                                        // if the chain failed.
                                        ads.addAll(this.requestUrl(item.tagUrl, item));
                                        added = true;
                                    }
                                } else {
                                    reportError(item.errorUrls, 302);
                                }
                            } else {
                                // An element with neither Wrapper nor InLine is skipped without
                                // any error report.
                                NodeList inline = ad.getElementsByTagName("InLine");
                                if (inline.getLength() <= 0) {
                                    continue;
                                }

                                Element inlineNode = (Element)inline.item(0);
                                NodeList inlineChildren = inlineNode.getChildNodes();

                                for(int ei = 0; ei < inlineChildren.getLength(); ++ei) {
                                    Node nn = inlineChildren.item(ei);
                                    if (nn instanceof Element) {
                                        Element inlineChild = (Element)nn;
                                        String childName = inlineChild.getNodeName();

                                        switch(childName) {
                                            case "AdTitle":
                                                inlineChild.getTextContent().getClass();
                                                continue;
                                            case "Error":
                                                String errorUrl = inlineChild.getTextContent().trim();
                                                // about:blank placeholders are dropped. Real error
                                                // and impression URLs get extendUrl appended, so
                                                // "...&id=1" with extendUrl "&x=2" becomes
                                                // "...&id=1&x=2".
                                                if (!errorUrl.equalsIgnoreCase("about:blank")) {
                                                    item.errorUrls.add(errorUrl + item.extendUrl);
                                                }
                                                continue;
                                            case "Impression":
                                                String impressionUrl = inlineChild.getTextContent().trim();
                                                if (!impressionUrl.equalsIgnoreCase("about:blank")) {
                                                    item.impressions.add(impressionUrl + item.extendUrl);
                                                }
                                                continue;
                                            case "Creatives":
                                                // Only the first Creative and its first Duration and
                                                // MediaFile are read, and a missing one throws into
                                                // the per-node catch. Width and height come from the
                                                // MediaFile attributes and feed the aspect check in
                                                // getAd.
                                                NodeList creatives = inlineChild.getElementsByTagName("Creative");
                                                Element creativeElement = (Element)creatives.item(0);
                                                item.creativeId = creativeElement.getAttribute("id");
                                                NodeList duration = creativeElement.getElementsByTagName("Duration");
                                                item.duration = ((Element)duration.item(0)).getTextContent().trim();
                                                NodeList mediaFiles = creativeElement.getElementsByTagName("MediaFile");
                                                Element mediaElement = (Element)mediaFiles.item(0);
                                                item.width = Integer.parseInt(mediaElement.getAttribute("width"));
                                                item.height = Integer.parseInt(mediaElement.getAttribute("height"));
                                                item.mediaType = mediaElement.getAttribute("type");
                                                item.mediaUrl = mediaElement.getTextContent().trim();
                                                continue;
                                            case "Extensions":
                                                NodeList items = inlineChild.getElementsByTagName("Extension");

                                                for(int j = 0; j < items.getLength(); ++j) {
                                                    Node nnn = items.item(j);
                                                    if (nnn instanceof Element) {
                                                        Element extension = (Element)nnn;
                                                        String type = extension.getAttribute("type");
                                                        // A geoFence extension marks the ad as fenced and
                                                        // keeps its text for Assert.isInsideGeoFence; getAd
                                                        // treats a JSONException from that call as outside
                                                        // the fence.
                                                        if (type.equals("geoFence")) {
                                                            item.geoFence = true;
                                                            item.geoFenceText = extension.getTextContent().trim();
                                                        }
                                                    }
                                                }
                                                continue;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                // An inline ad reached through a wrapper must meet the wrapper's
                                // limits before it counts as resolved. Each failed check reports
                                // to all collected error URLs and leaves the ad out of this
                                // response.
                                if (item.isWrapper) {
                                    ArrayList errorUrls = item.errorUrls;
                                    List validTypes = item.validTypes;
                                    // Types pass when no list was given, when the list contains
                                    // "all", or when it contains the exact media type; for example
                                    // a list of image/png against video/mp4 is reported with 200.
                                    if (validTypes != null && !validTypes.isEmpty() && !item.validTypes.contains("all") && !item.validTypes.contains(item.mediaType)) {
                                        reportError(errorUrls, 200);
                                        continue;
                                    }

                                    long validDuration = 0L;
                                    // When a valid duration is set, the creative's parsed Duration
                                    // must equal it exactly; otherwise 202 is reported.
                                    if (!Strings.isNullOrEmpty(item.validDuration)) {
                                        if (!Strings.isNullOrEmpty(item.validDuration)) {
                                            validDuration = AdspaceItem.parseDuration(item.validDuration);
                                        }

                                        if (validDuration != AdspaceItem.parseDuration(item.duration)) {
                                            reportError(errorUrls, 202);
                                            continue;
                                        }
                                    }

                                    // A positive maxDuration caps the parsed Duration: an equal
                                    // value passes and a longer one reports 202.
                                    if (item.maxDuration > 0 && AdspaceItem.parseDuration(item.duration) > item.maxDuration) {
                                        reportError(errorUrls, 202);
                                        continue;
                                    }

                                    item.resolved = true;
                                }

                                // Plain inline ads and wrappers completed by this response are
                                // both returned here; for a wrapper, this is the same object
                                // already waiting in the queue.
                                ads.add(item);
                                added = true;
                            }
                        }
                    } catch (Exception e) {
                        Timber.tag("AdspaceExchangeManager").e("request: processing node: e = %s", e.getMessage());
                    }
                }

                // When no element produced an ad the response counts as failed, so a wrapper being
                // followed gets 303 sent to its error URLs below.
                if (!added) {
                    throw new Exception("No ads returned this time.");
                } else {
                    return ads;
                }
            }
        } catch (Exception e) {
            Timber.tag("AdspaceExchangeManager").w("request: e = %s", e.getMessage());
            // Only wrappers report 303; a failed top-level request simply gives the caller an
            // empty list.
            if (wrapperAd != null && wrapperAd.isWrapper) {
                reportError(wrapperAd.errorUrls, 303);
            }

            return ads;
        }
    }

    /**
     * Switching on runs a DelayedRunnable in the background and registers this object for its
     * onEventAsync handlers. It also sets a one-shot alarm that fires AdspaceExchangeReceiver one
     * day later. Switching off cancels that alarm, empties the queue and unregisters. A call that
     * does not change the state only rewrites the field, so register and unregister stay paired.
     */
    public final void setActive(boolean active) {
        Timber.tag("AdspaceExchangeManager").d("setActive: %s", active);
        boolean wasActive = this.active;
        Context context = this.context;
        if (wasActive != active && active) {
            AsyncTask.execute(new DelayedRunnable(this, 8));
            EventBus.getDefault().register(this);
            int requestCode = AdspaceExchangeReceiver.requestCode;
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AdspaceExchangeReceiver.class);
            // ELAPSED_REALTIME counts from boot and does not wake the device; FLAG_UPDATE_CURRENT
            // replaces an earlier PendingIntent with the same request code and target.
            PendingIntent adspaceRefresh = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Next refresh in 24 hours
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, adspaceRefresh);
        } else if (wasActive != active) {
            int requestCode = AdspaceExchangeReceiver.requestCode;
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AdspaceExchangeReceiver.class);
            // The PendingIntent is rebuilt with the same request code and target class, so it
            // matches the one scheduled above and cancel removes that alarm.
            am.cancel(PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            this.ads.clear();
            EventBus.getDefault().unregister(this);
        }

        this.active = active;
    }

    /**
     * New prefetch URLs came with the ads, or the daily alarm fell due.
     */
    public void onEventAsync(AdRefreshEvent event) {
        // prefetch blocks on network calls, and onEventAsync has EventBus run it on a background
        // thread.
        prefetch();
    }

    /**
     * Follows the first wrapper that is not being followed yet (and whose partner is not rate
     * limited) to its inline ad; a wrapper that leads nowhere is dropped.
     */
    public void onEventAsync(UnwrapAdEvent event) {
        AdspaceItem wrapper = null;
        // Under lock, the first eligible wrapper is marked unwrapDeferred, so getAvailableAd stops
        // asking for it and a second handler call picks a different wrapper.
        synchronized(this.lock) {
            for (AdspaceItem ad : this.ads) {
                if (ad.isWrapper && !ad.resolved && !ad.unwrapDeferred && !this.isRateLimited(ad.partner)) {
                    wrapper = ad;
                    wrapper.unwrapDeferred = true;
                    break;
                }
            }
        }

        // The network call runs outside the lock, and its result is only tested for emptiness. On
        // success the queued wrapper itself is filled in, so nothing new is added; an empty result
        // means the chain failed and the wrapper is removed.
        if (wrapper != null && this.requestUrl(wrapper.tagUrl, wrapper).isEmpty()) {
            this.removeAd(wrapper);
        }
    }

    /**
     * An ad was taken or none was ready: fill the list again once it has run dry.
     */
    public void onEventAsync(AdStateChangedEvent event) {
        // With force false, the queue is also refilled while it still holds ads, as long as sov is
        // zero or less.
        this.refreshAds(false);
    }
}
