package adspace;

import android.content.Context;
import android.net.Uri;

import com.cocoahero.android.geojson.Point;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.FileManager;

/**
 * One ad from the exchange: a VAST Wrapper (tagUrl still to be followed) or an InLine ad with
 * its creative, tracking URLs and the rules it must meet.
 */
public final class AdspaceItem {
    public String id;
    public String tagUrl;
    public String partner;
    public String httpMethod = "GET";
    public String mediaType;
    public String type;
    public String geoFenceText;
    public String validDuration;
    public String fileScheme;
    public String extendUrl = "";
    public String creativeId;
    public String duration;
    public String mediaUrl;
    public boolean isWrapper;
    public boolean resolved;
    public boolean unwrapDeferred;
    public boolean geoFence;
    public boolean geoActive;
    public boolean openImmediately;
    public int width;
    public int height;
    public int attempts;
    public int wrapCount;
    public int maxDuration;
    public int rateLimit;
    public Point geoPoint;
    public final ArrayList<String> errorUrls = new ArrayList<>();
    public final ArrayList<String> impressions = new ArrayList<>();
    public List<String> validTypes;

    /**
     * The creative's name in the library: "axe_" and the last path segment of its URL, as the
     * prefetch stores it.
     */
    public String getFileName() {
        return "axe_" + Uri.parse(mediaUrl).getLastPathSegment();
    }

    /**
     * The widget's "uri" option: the stored creative.
     */
    public String getUri() {
        return getFileName();
    }

    /**
     * Counts a use of the ad. A real use (not a retry) touches the creative so the library tidy
     * keeps it.
     */
    public void markUsed(Context context, boolean retry) {
        attempts++;
        if (!retry) {
            File file = FileManager.getStoredFile(context, getFileName());
            if (file.exists())
                file.setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * A VAST duration, "HH:MM:SS" or "HH:MM:SS.mmm" (or plain seconds), in whole seconds.
     */
    public static int parseDuration(String duration) {
        if (duration == null || duration.trim().isEmpty())
            return 0;
        double seconds = 0;
        for (String part : duration.trim().split(":"))
            seconds = seconds * 60 + Double.parseDouble(part);
        return (int) Math.round(seconds);
    }
}
