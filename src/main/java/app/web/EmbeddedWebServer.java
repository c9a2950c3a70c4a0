/*
 * Runs an HTTP server on NanoHTTPD that answers control requests and serves files from a list of
 * home directories. serve dispatches on the request URI. The status and info routes answer any
 * client. The criteria, trigger and duration POSTs parse a JSON body and post events on the
 * default EventBus. Fault reports go to FaultManager, realtime reads a value from the shared
 * Registry, and every other path is looked up as a file under the home directories. Static files
 * go through serveFile, which handles ETag, If-None-Match and single byte ranges, and each route
 * matches with or without a leading slash.
 */
package app.web;

import com.google.common.html.HtmlEscapers;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.CriteriaManager;
import app.core.LocationTracker;
import app.core.Registry;
import app.logging.ErrorEvent;
import timber.log.Timber;
import app.schedule.FlagState;
import app.schedule.IdOrder;
import app.schedule.NameIdPair;
import app.schedule.OptionalId;
import app.settings.Configuration;

import org.joda.time.LocalDateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import de.greenrobot.event.EventBus;
import fi.iki.elonen.NanoHTTPD;
import log.FaultManager;

public final class EmbeddedWebServer extends NanoHTTPD {

    /**
     * Home directories searched in order for static files. The constructor adds the first, and
     * since the list is public more can be appended. Every entry must be a directory or serve
     * answers 500 to every request.
     */
    public final ArrayList<File> directories = new ArrayList<>();

    static {
        // Registers font and JSON types in NanoHTTPD's shared extension map so getMimeTypeForFile
        // returns them for static files. Being static, this runs once when the class loads, before
        // any server is built.
        Map<String, String> mimeTypes = NanoHTTPD.mimeTypes();
        mimeTypes.put("eot", "application/vnd.ms-fontobject");
        mimeTypes.put("otf", "application/font-sfnt");
        mimeTypes.put("ttf", "application/font-sfnt");
        mimeTypes.put("woff", "application/font-woff");
        mimeTypes.put("woff2", "application/font-woff2");
        mimeTypes.put("json", "application/json");
    }

    public EmbeddedWebServer(final String host, final int port, final File serverHome) {
        super(host, port);
        directories.add(serverHome);
    }

    /**
     * Builds a fixed-length text response and advertises byte-range support on it. All plain
     * replies in this class, including errors and 304s, go through here.
     */
    public static Response newBytesResponse(final Response.IStatus statusCode, final String contentType, final String txt) {
        final Response response = newFixedLengthResponse(
                statusCode,
                contentType,
                txt
        );
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

    public static Response forbidden(final String s) {
        return newBytesResponse(
                Response.Status.FORBIDDEN,
                "text/plain",
                "FORBIDDEN: " + s
        );
    }

    public static Response internalError(final String s) {
        return newBytesResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                "INTERNAL ERROR: " + s
        );
    }

    /**
     * Sends a file, honouring one byte range plus the ETag validators. The header map is read with
     * lower-case keys as NanoHTTPD supplies them. An IOException while opening the file becomes a
     * 403 rather than a 500.
     */
    public static Response serveFile(final Map<String, String> header, final File file, final String mime) {
        Response response;

        try {
            // Calculate etag
            final String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            // An endAt of -1 means "to the end of the file". For "bytes=100-", startFrom is parsed
            // as 100, then parsing the empty end throws, so endAt stays -1 and is later clamped to
            // the last byte. For a suffix form such as "bytes=-500", the minus sits at index 0, so
            // nothing is parsed and startFrom stays 0.
            long endAt = -1;
            // Once the header is present, range stays non-null even without the bytes= prefix, so
            // any Range header makes this a range request in the branches below.
            String range = header.get("range");
            if (range != null && range.startsWith("bytes=")) {
                range = range.substring("bytes=".length());
                final int minus = range.indexOf('-');
                try {
                    if (minus > 0) {
                        startFrom = Long.parseLong(range.substring(0, minus));
                        endAt = Long.parseLong(range.substring(minus + 1));
                    }
                } catch (NumberFormatException ignore) {
                    /* Ignore */
                }
            }

            // A range request only counts when if-range is missing or matches the etag
            final String ifRange = header.get("if-range");
            // The ETag is the hex hash of path, modification time and length. Editing or resizing
            // the file changes it, so a stale If-Range drops the range and falls through to the
            // later branches.
            final boolean ifRangeMissingOrMatching = ifRange == null || etag.equals(ifRange);

            final String cacheControl = header.get("cache-control");
            final String ifNoneMatch = header.get("if-none-match");
            // A matching If-None-Match, or "*", allows a 304 unless Cache-Control is exactly
            // "no-cache".
            final boolean ifNoneMatchPresentAndMatching = ifNoneMatch != null
                    && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag))
                    && (cacheControl == null || !cacheControl.equals("no-cache"));

            // Change return code and add Content-Range header when skipping is requested
            final long fileLen = file.length();
            // Worked case: a 1000-byte file with "bytes=200-299" gives startFrom 200, endAt 299, a
            // length of 100 and "Content-Range: bytes 200-299/1000".
            if (ifRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                // Even inside a satisfiable range, a matching If-None-Match wins and returns 304
                // with no body.
                if (ifNoneMatchPresentAndMatching) {
                    response = newBytesResponse(Response.Status.NOT_MODIFIED, mime, "");
                    response.addHeader("ETag", etag);
                } else {
                    // An open or oversized end is clamped to the last byte: "bytes=200-5000" on
                    // 1000 bytes becomes 200-999, a length of 800.
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    // A range whose end precedes its start is sent as an empty body rather than
                    // with a negative length.
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    // The stream is handed to the response unclosed, so the response owns it. skip
                    // moves past the first startFrom bytes before anything is sent.
                    final FileInputStream fis = new FileInputStream(file);
                    fis.skip(startFrom);

                    response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fis, newLen);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } else if (ifRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                // A start at or past the end, for example "bytes=1000-" on a 1000-byte file, gives
                // 416 with the total size in Content-Range.
                response = newBytesResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.addHeader("Content-Range", "bytes */" + fileLen);
                response.addHeader("ETag", etag);
            } else if (range == null && ifNoneMatchPresentAndMatching) {
                response = newBytesResponse(Response.Status.NOT_MODIFIED, mime, "");
                response.addHeader("ETag", etag);
            } else if (!ifRangeMissingOrMatching && ifNoneMatchPresentAndMatching) {
                response = newBytesResponse(Response.Status.NOT_MODIFIED, mime, "");
                response.addHeader("ETag", etag);
            } else {
                // Otherwise the whole file is sent with 200, Accept-Ranges and its ETag, so the
                // client can revalidate or request ranges next time.
                final FileInputStream inputStream = new FileInputStream(file);
                final int availableBytes = (int) file.length();

                response = newFixedLengthResponse(
                        Response.Status.OK,
                        mime,
                        inputStream,
                        availableBytes
                );

                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("ETag", etag);
            }
        } catch (final IOException ioe) {
            response = forbidden("Reading file failed.");
        }

        return response;
    }


    @Override
    public final Response serve(final IHTTPSession session) {
        final Map<String, String> headers = session.getHeaders();
        final String route = session.getUri();

        // Every home directory is checked on each request before routing. One missing or
        // non-directory entry makes every route, including /status, answer 500.
        for (final File homeDir : directories) {
            if (!homeDir.isDirectory()) {
                return internalError("given path is not a directory (" + homeDir + ").");
            }
        }
        // Read-only view of the request headers, passed to serveFile for the range and cache
        // checks.
        final Map<String, String> header = Collections.unmodifiableMap(headers);
        // The remote host name is compared with "localhost" to gate /fault and static files.
        final String host = session.getRemoteHostName();

        Response response;
        // Exact routes are listed as cases. Anything else falls to the default branch, which
        // handles the duration and realtime prefixes and then static files.
        switch (route) {
            case "/status":
            case "status": {
                response = newBytesResponse(
                        Response.Status.OK,
                        "text/plain",
                        "UP"
                );
            }
            break;

            case "/info":
            case "info": {
                // Builds the device identity from Configuration. A JSONException is only logged,
                // so the reply still carries whatever keys were added before it.
                final JSONObject obj = new JSONObject();
                try {
                    obj.put(
                            "hardwareKey",
                            Configuration.hardwareKey
                    );
                    obj.put(
                            "displayName",
                            Configuration.displayName
                    );
                    obj.put(
                            "timeZone",
                            Configuration.displayTimeZone
                    );

                    // If updated then we flag to the remote req
                    if (LocationTracker.locationUpdated) {
                        // Coordinates are added only once the tracker has flagged an update, so
                        // clients must treat latitude and longitude as optional.
                        obj.put("latitude", LocationTracker.currentLocation.getLatitude());
                        obj.put("longitude", LocationTracker.currentLocation.getLongitude());
                    }
                } catch (final JSONException e) {
                    Timber.tag("EmbeddedWebServer").e(
                            "Error getting info: e = %s",
                            e.getMessage()
                    );
                }

                response = newBytesResponse(
                        Response.Status.OK,
                        "application/json",
                        obj.toString()
                );
            }
            break;

            case "/criteria":
            case "criteria": {
                // Only POST is accepted; any other method gets 405 and nothing is parsed.
                if (!Method.POST.equals(session.getMethod())) {
                    response = newBytesResponse(
                            Response.Status.METHOD_NOT_ALLOWED,
                            "text/plain",
                            "Method not allowed"
                    );
                } else {
                    final Map<String, String> files = new HashMap<>();
                    try {
                        // parseBody fills files, and the raw body is read back from its "postData"
                        // key. It must be a JSON array of objects, each with string metric and
                        // value fields and an int ttl.
                        session.parseBody(files);
                        final JSONArray criteria = new JSONArray(files.get("postData"));

                        // Entries are applied one at a time. A malformed entry part way through
                        // leaves the earlier ones applied and returns 500 without posting
                        // FlagState.
                        for (int i = 0; i < criteria.length(); i++) {
                            final JSONObject obj = criteria.getJSONObject(i);
                            final CriteriaManager criteriaManager = CriteriaManager.getInstance();
                            final String metric = obj.getString("metric");
                            final String value = obj.getString("value");
                            final int ttl = obj.getInt("ttl");
                            criteriaManager.addOrReplace(
                                    ttl,
                                    metric,
                                    value
                            );
                        }

                        // FlagState is posted once, after all entries are stored, and the reply is
                        // 204 with no body.
                        EventBus.getDefault().post(new FlagState());
                        response = newBytesResponse(
                                Response.Status.NO_CONTENT,
                                "text/plain",
                                ""
                        );
                    } catch (final Exception e) {
                        response = internalError("Failed to parse body");
                    }
                }
            }
            break;

            case "/trigger":
            case "trigger": {
                if (!Method.POST.equals(session.getMethod())) {
                    response = newBytesResponse(
                            Response.Status.METHOD_NOT_ALLOWED,
                            "text/plain",
                            "Method not allowed"
                    );
                } else {
                    final Map<String, String> files = new HashMap<>();
                    try {
                        session.parseBody(files);
                        // The body is an object with a required trigger name and an optional id
                        // that defaults to 0. A missing trigger throws and returns 500.
                        final JSONObject details = new JSONObject(files.get("postData"));

                        EventBus.getDefault().post(new NameIdPair(
                                details.getString("trigger"),
                                details.optInt("id", 0)
                        ));
                        response = newBytesResponse(Response.Status.NO_CONTENT, "text/plain", "");
                    } catch (final Exception e) {
                        response = internalError("Failed to parse body");
                    }
                }
            }
            break;

            case "/fault":
            case "fault":
                // Fault reports are accepted only from localhost. The host is checked before the
                // method, so external clients get 403 even for GET.
                if (!host.equalsIgnoreCase("localhost")) {
                    response = forbidden("External access not allowed to this resource");
                } else {
                    if (!Method.POST.equals(session.getMethod())) {
                        response = newBytesResponse(
                                Response.Status.METHOD_NOT_ALLOWED,
                                "text/plain",
                                "Method not allowed"
                        );
                    } else {
                        final Map<String, String> files = new HashMap<>();
                        try {
                            session.parseBody(files);
                            final JSONObject details = new JSONObject(files.get("postData"));
                            final String key = details.getString("key");
                            // Keys of the form "<name>_<id>" carry the schedule id after the underscore
                            if (key.contains("_")) {
                                // Only the segment after the first underscore is parsed as the
                                // schedule id: "screen_12" gives 12. A non-numeric segment throws
                                // and returns 500.
                                final String[] split = key.split("_");
                                final int code = details.getInt("code");
                                final int scheduleId = Integer.parseInt(split[1]);
                                final int ttl = details.getInt("ttl");
                                final String reason = details.getString("reason");
                                // The expiry is the local time now plus ttl seconds, so a ttl of
                                // 60 expires one minute after receipt. The full key is kept on the
                                // event.
                                final ErrorEvent errorEvent = new ErrorEvent(
                                        code,
                                        reason,
                                        new LocalDateTime().plusSeconds(ttl),
                                        scheduleId
                                );
                                errorEvent.key = key;
                                FaultManager.report(errorEvent);
                            } else {
                                // Keys without an underscore are reported by name, with no
                                // schedule id.
                                FaultManager.report(
                                        key,
                                        details.getInt("code"),
                                        details.getInt("ttl"),
                                        details.getString("reason")
                                );
                            }

                            response = newBytesResponse(Response.Status.NO_CONTENT, "text/plain", "");
                        } catch (final Exception e) {
                            response = internalError("Failed to parse body");
                        }
                    }
                }
                break;

            default:

                // The duration routes take the mode from the path and the schedule id and length
                // from the JSON body.
                if (route.startsWith("/duration/") || route.startsWith("duration/")) {
                    if (!Method.POST.equals(session.getMethod())) {
                        response = newBytesResponse(
                                Response.Status.METHOD_NOT_ALLOWED,
                                "text/plain",
                                "Method not allowed"
                        );
                    } else {
                        // The mode is chosen by substring anywhere in the route, tried in the
                        // order extend, set, expire. "/duration/set" gives "set", and a route
                        // containing none of the three gets 406.
                        String mode = "extend";

                        if (!route.contains(mode)) {
                            mode = "set";

                            if (!route.contains(mode)) {
                                mode = "expire";

                                if (!route.contains(mode)) {
                                    response = newBytesResponse(
                                            Response.Status.NOT_ACCEPTABLE,
                                            "text/plain",
                                            "Invalid Route"
                                    );

                                    // Leaves the switch at once with the 406 response already
                                    // assigned, skipping body parsing.
                                    break;
                                }
                            }
                        }

                        final Map<String, String> files = new HashMap<>();
                        try {
                            session.parseBody(files);
                            final JSONObject details = new JSONObject(files.get("postData"));

                            // IdOrder carries the required id, the duration (0 when absent) and
                            // the chosen mode.
                            EventBus.getDefault().post(new IdOrder(
                                    details.getInt("id"),
                                    details.optInt("duration", 0),
                                    mode
                            ));
                            response = newBytesResponse(Response.Status.NO_CONTENT, "text/plain", "");
                        } catch (final Exception e) {
                            response = internalError("Failed to parse body");
                        }
                    }
                } else if (route.startsWith("/realtime") || route.startsWith("realtime")) {
                    // Realtime lookups accept any method and any client.
                    try {
                        final List<String> dataKey = session.getParameters().get("dataKey");
                        // Only the first dataKey value is used. A missing or empty parameter gives
                        // 400.
                        if ((dataKey == null) || dataKey.isEmpty()) {
                            response = newBytesResponse(
                                    Response.Status.BAD_REQUEST,
                                    "text/plain",
                                    "No data key"
                            );
                        } else {
                            Timber.tag("EmbeddedWebServer").i("realtimeDataResponse: %s", dataKey);

                            final Registry registry;
                            // Creates the shared Registry on first use under the class lock, so
                            // concurrent requests end up reading one instance.
                            synchronized (Registry.class) {
                                if (Registry.instance == null) {
                                    Registry.instance = new Registry();
                                }
                                registry = Registry.instance;
                            }

                            String value = null;
                            final String key = dataKey.get(0);
                            final HashMap<String, Registry.RegistryEntry> entries = registry.entries;
                            // An unknown key, or an entry stored as null, produces an empty 200
                            // body rather than 404.
                            if (entries.containsKey(key)) {
                                final Registry.RegistryEntry entry = entries.get(key);
                                if (entry != null) {
                                    value = entry.value;
                                }
                            }

                            response = newBytesResponse(
                                    Response.Status.OK,
                                    "text/plain",
                                    value != null ? value : ""
                            );
                        }
                    } catch (final Exception e) {
                        response = internalError("Failed to parse body");
                    }
                } else {
                    // For other endpoints we only talk to home
                    if (!host.equalsIgnoreCase("localhost")) {
                        response = forbidden("External access not allowed to this resource");
                    } else if (route.contains("../")) {
                        // Any route containing "../" is rejected before it is resolved against a
                        // home directory.
                        response = forbidden("Won't serve ../ for security reasons.");
                    } else {
                        boolean canServeUri = false;
                        File homeDir = null;

                        // Normalises separators and strips the query string, so "/a/b.html?x=1"
                        // becomes "/a/b.html".
                        String processedRoute = route.trim().replace(File.separatorChar, '/');
                        if (processedRoute.indexOf('?') >= 0) {
                            processedRoute = processedRoute.substring(0, processedRoute.indexOf('?'));
                        }

                        // The first home directory holding an existing file or directory at that
                        // path wins; later directories are not checked.
                        for (int i = 0; !canServeUri && i < directories.size(); i++) {
                            homeDir = directories.get(i);
                            canServeUri = new File(homeDir, processedRoute).exists();
                        }

                        if (!canServeUri) {
                            response = newBytesResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
                        } else {
                            final File file = new File(homeDir, processedRoute);
                            // Directories are refused with 403 instead of being listed.
                            if (file.isDirectory()) {
                                /* Note that we don't support directorys yet. */
                                response = forbidden("No directory listing.");
                            } else {
                                // HTML requested with a width parameter is templated: every
                                // [[ViewPortWidth]] placeholder is replaced by the HTML-escaped
                                // width and sent as a whole 200. A page without the placeholder
                                // goes through serveFile like any other file.
                                if (processedRoute.contains(".html") && session.getParameters().containsKey("width")) {
                                    response = null;

                                    try {
                                        final String viewPortWidth = session.getParms().get("width");

                                        // Get the HTML
                                        final String html = Files.asCharSource(
                                                file,
                                                StandardCharsets.UTF_8
                                        ).read();

                                        if (html.contains("[[ViewPortWidth]]") && viewPortWidth != null) {
                                            response = newBytesResponse(
                                                    Response.Status.OK,
                                                    "text/html",
                                                    html.replace("[[ViewPortWidth]]", HtmlEscapers.htmlEscaper().escape(viewPortWidth))
                                            );
                                        } else {
                                            response = serveFile(header, file, getMimeTypeForFile(processedRoute));
                                        }
                                    } catch (final IOException ioe) {
                                        response = forbidden("Reading file failed.");
                                    }
                                } else if (processedRoute.contains(".json")) {
                                    try {
                                        // A numeric JSON file name announces an id before the file
                                        // is served: "/42.json" posts OptionalId(42, 0). Names
                                        // that do not parse throw, the error is ignored, and the
                                        // file is still served.
                                        final String id = processedRoute.replace("/", "");
                                        final String[] split = id.split("\\.");
                                        EventBus.getDefault().post(new OptionalId(Integer.parseInt(split[0]), 0));
                                    } catch (final Exception ignored) {
                                    }
                                    response = serveFile(header, file, getMimeTypeForFile(processedRoute));
                                } else {
                                    response = serveFile(header, file, getMimeTypeForFile(processedRoute));

                                }

                                // Falls back to 404 if no branch produced a response.
                                if (response == null) {
                                    return newBytesResponse(
                                            Response.Status.NOT_FOUND,
                                            "text/plain",
                                            "Error 404, file not found."
                                    );
                                }

                                // Logs the status and the normalised path of every served file.
                                Timber.tag("EmbeddedWebServer").i("respond: %s [%s]", response.getStatus().getDescription(), processedRoute);
                            }
                        }
                    }
                }

                break;
        }

        return response;
    }

    @Override
    public final boolean useGzipWhenAccepted(final Response response) {
        return false;
    }

}
