// Stand-in for the ad exchange (VAST): answers the player's ad requests from the ads it is given (inline ads, and wrappers that lead to them or to any other address), lists their creatives for prefetch, and records the tracking hits (impressions, errors).
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Paths, under {@code <address>/vast} (the player's exchange address is {@code <address>/vast/device}):
 * {@code /device/request/<hardwareKey>} (VAST with every ad; headers x-adspace-sov and
 * x-adspace-avg-duration), {@code /device/prefetch/<hardwareKey>} (JSON array of creative URLs),
 * {@code /ad/<id>} (the inline VAST of a wrapped ad; an unknown id gets a VAST with no ad),
 * {@code /track/<impression|error>/<id>} (recorded as calls "impression" / "error" with the query).
 * Creatives are the content folder's files, served at {@code /files/<name>}.
 */
public final class AdExchange {

    /** An ad: inline (creative, type, size, seconds), or a wrapper to tagUrl. */
    public static final class Ad {
        public final String id;
        public String creative;
        public String type;
        public int width;
        public int height;
        public int seconds;
        /** Inline ads only: answered behind a wrapper that leads to /ad/<id>. */
        public boolean wrapped;
        /** Wrappers only: where the wrapper leads. */
        public String tagUrl;

        Ad(String id) {
            this.id = id;
        }
    }

    private final StandInServer server;
    private final List<Ad> ads = new ArrayList<>();
    /** The share of voice given to the display (ad plays per hour); 0 means none. */
    public volatile int shareOfVoice = 4;

    AdExchange(StandInServer server) {
        this.server = server;
        server.addHandler("/vast/", this::handle);
    }

    /** The address the player is pointed at (Configuration.adspaceExchangeUrl). */
    public String address() {
        return server.address() + "/vast/device";
    }

    public synchronized Ad addAd(String id, String creative, String type, int width, int height, int seconds) {
        Ad ad = new Ad(id);
        ad.creative = creative;
        ad.type = type;
        ad.width = width;
        ad.height = height;
        ad.seconds = seconds;
        ads.add(ad);
        return ad;
    }

    public synchronized Ad addWrapper(String id, String tagUrl) {
        Ad ad = new Ad(id);
        ad.tagUrl = tagUrl;
        ads.add(ad);
        return ad;
    }

    public synchronized void clear() {
        ads.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getRawPath().substring("/vast/".length()).split("/");
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        if (path.length == 3 && path[0].equals("device") && path[1].equals("request")) {
            query.put("hardwareKey", path[2]);
            server.record("adRequest", query, false, null, null);
            request(ex);
        } else if (path.length == 3 && path[0].equals("device") && path[1].equals("prefetch")) {
            server.record("adPrefetch", query, false, null, null);
            prefetch(ex);
        } else if (path.length == 2 && path[0].equals("ad")) {
            Ad ad = find(URLDecoder.decode(path[1], "UTF-8"));
            StandInServer.send(ex, 200, "application/xml", "<VAST version=\"3.0\">" + (ad == null ? "" : inline(ad)) + "</VAST>");
        } else if (path.length == 3 && path[0].equals("track")) {
            query.put("id", URLDecoder.decode(path[2], "UTF-8"));
            server.record(path[1], query, false, null, null);
            StandInServer.send(ex, 200, "image/gif", new byte[0]);
        } else {
            StandInServer.send(ex, 404, "text/plain", "Not found");
        }
    }

    private synchronized Ad find(String id) {
        for (Ad ad : ads) {
            if (ad.id.equals(id) && ad.tagUrl == null)
                return ad;
        }
        return null;
    }

    private synchronized void request(HttpExchange ex) throws IOException {
        StringBuilder vast = new StringBuilder("<VAST version=\"3.0\">");
        int seconds = 0;
        int inline = 0;
        for (Ad ad : ads) {
            if (ad.tagUrl != null) {
                vast.append(wrapper(ad, ad.tagUrl));
            } else {
                vast.append(ad.wrapped ? wrapper(ad, server.address() + "/vast/ad/" + ad.id) : inline(ad));
                seconds += ad.seconds;
                inline++;
            }
        }
        if (ads.isEmpty()) {
            // no fill: no share of voice either
            StandInServer.send(ex, 200, "application/xml", "");
            return;
        }
        ex.getResponseHeaders().set("x-adspace-sov", String.valueOf(shareOfVoice));
        if (inline > 0)
            ex.getResponseHeaders().set("x-adspace-avg-duration", String.valueOf(seconds / inline));
        StandInServer.send(ex, 200, "application/xml", vast.append("</VAST>").toString());
    }

    private synchronized void prefetch(HttpExchange ex) throws IOException {
        List<String> urls = new ArrayList<>();
        for (Ad ad : ads) {
            String url = StandInServer.json(creativeUrl(ad));
            if (ad.creative != null && !urls.contains(url))
                urls.add(url);
        }
        StandInServer.send(ex, 200, "application/json", "[" + String.join(",", urls) + "]");
    }

    private String creativeUrl(Ad ad) {
        return server.address() + "/files/" + ad.creative;
    }

    private String tracking(Ad ad) {
        String track = server.address() + "/vast/track/";
        return "<Error><![CDATA[" + track + "error/" + ad.id + "?code=[ERRORCODE]&t=[TIMESTAMP]]]></Error>"
                + "<Impression><![CDATA[" + track + "impression/" + ad.id + "?t=[TIMESTAMP]]]></Impression>";
    }

    private String wrapper(Ad ad, String tagUrl) {
        return "<Ad id=\"" + ad.id + "\"><Wrapper><AdSystem>stand-in</AdSystem>"
                + "<VASTAdTagURI><![CDATA[" + tagUrl + "]]></VASTAdTagURI>" + tracking(ad)
                + "<Extensions><Extension type=\"xiboIsWrapperOpenImmediately\">1</Extension></Extensions>"
                + "</Wrapper></Ad>";
    }

    private String inline(Ad ad) {
        return "<Ad id=\"" + ad.id + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>" + ad.id + "</AdTitle>"
                + tracking(ad) + "<Creatives><Creative id=\"c" + ad.id + "\"><Linear>"
                + String.format("<Duration>%02d:%02d:%02d</Duration>", ad.seconds / 3600, ad.seconds / 60 % 60, ad.seconds % 60)
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"" + ad.type + "\" width=\"" + ad.width
                + "\" height=\"" + ad.height + "\"><![CDATA[" + creativeUrl(ad) + "]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad>";
    }
}
