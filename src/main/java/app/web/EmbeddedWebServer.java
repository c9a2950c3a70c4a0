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
import logging.Log2;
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
import log.FaultManager;

public final class EmbeddedWebServer extends m3.a_2 {

    public final ArrayList<File> directories = new ArrayList<>();

    static {
        String LEFT = "eot";
        String RIGHT = "application/vnd.ms-fontobject";

        Map<String, String> mimeTypes = m3.a_2.e();
        mimeTypes.put(LEFT, RIGHT);
        LEFT = "oft";
        RIGHT = "application/font-sfnt";
        mimeTypes = m3.a_2.e();
        mimeTypes.put(LEFT, RIGHT);
        LEFT = "ttf";
        RIGHT = "application/font-sfnt";
        mimeTypes = m3.a_2.e();
        mimeTypes.put(LEFT, RIGHT);
        LEFT = "woff";
        RIGHT = "application/font-woff";
        mimeTypes = m3.a_2.e();
        mimeTypes.put(LEFT, RIGHT);
        LEFT = "woff2";
        RIGHT = "application/font-woff2";
        mimeTypes = m3.a_2.e();
        mimeTypes.put(LEFT, RIGHT);
        LEFT = "json";
        RIGHT = "application/json";
        mimeTypes = m3.a_2.e();
        mimeTypes.put(LEFT, RIGHT);
    }

    public EmbeddedWebServer(final String host, final int port, final File serverHome) {
        super(host, port);
        directories.add(serverHome);
    }

    public static m3.a_2.m_2 newBytesResponse(final m_2.d_2 statusCode, final String contentType, final String txt) {
        final m_2 response = f(
                statusCode,
                contentType,
                txt
        );
        response.c("Accept-Ranges", "bytes");
        return response;
    }

    public static m3.a_2.m_2 forbidden(final String s) {
        return newBytesResponse(
                m_2.d_2.FORBIDDEN,
                "text/plain",
                "FORBIDDEN: " + s
        );
    }

    public static m3.a_2.m_2 internalError(final String s) {
        return newBytesResponse(
                m_2.d_2.INTERNAL_ERROR,
                "text/plain",
                "INTERNAL ERROR: " + s
        );
    }

    public static m3.a_2.m_2 serveFile(final Map<String, String> header, final File file, final String mime) {
        m3.a_2.m_2 response;

        try {
            // Calculate etag
            final String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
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
            final boolean ifRangeMissingOrMatching = ifRange == null || etag.equals(ifRange);

            final String cacheControl = header.get("cache-control");
            final String ifNoneMatch = header.get("if-none-match");
            final boolean ifNoneMatchPresentAndMatching = ifNoneMatch != null
                    && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag))
                    && (cacheControl == null || !cacheControl.equals("no-cache"));

            // Change return code and add Content-Range header when skipping is requested
            final long fileLen = file.length();
            if (ifRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (ifNoneMatchPresentAndMatching) {
                    response = newBytesResponse(m_2.d_2.NOT_MODIFIED, mime, "");
                    response.c("ETag", etag);
                } else {
                    if (endAt < 0) {
                        endAt = fileLen - 1;
                    }
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    final FileInputStream fis = new FileInputStream(file);
                    fis.skip(startFrom);

                    response = new m_2(m_2.d_2.PARTIAL_CONTENT, mime, fis, dataLen);
                    response.c("Accept-Ranges", "bytes");
                    response.c("Content-Length", "" + dataLen);
                    response.c("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.c("ETag", etag);
                }
            } else if (ifRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                response = newBytesResponse(m_2.d_2.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.c("Content-Range", "bytes */" + fileLen);
                response.c("ETag", etag);
            } else if (range == null && ifNoneMatchPresentAndMatching) {
                response = newBytesResponse(m_2.d_2.NOT_MODIFIED, mime, "");
                response.c("ETag", etag);
            } else if (!ifRangeMissingOrMatching && ifNoneMatchPresentAndMatching) {
                response = newBytesResponse(m_2.d_2.NOT_MODIFIED, mime, "");
                response.c("ETag", etag);
            } else {
                final FileInputStream inputStream = new FileInputStream(file);
                final int availableBytes = (int) file.length();

                response = new m3.a_2.m_2(
                        m3.a_2.m_2.d_2.OK,
                        mime,
                        inputStream,
                        availableBytes
                );

                response.c("Accept-Ranges", "bytes");
                response.c("ETag", etag);
            }
        } catch (final IOException ioe) {
            response = forbidden("Reading file failed.");
        }

        return response;
    }


    @Override
    public final m3.a_2.m_2 h(final m3.a_2.l session) {
        final m3.a_2.k_2 httpSession = (m3.a_2.k_2) session;
        final HashMap<String, String> headers = httpSession.i;
        final String route = httpSession.f;

        for (final File homeDir : directories) {
            if (!homeDir.isDirectory()) {
                return internalError("given path is not a directory (" + homeDir + ").");
            }
        }
        final Map<String, String> header = Collections.unmodifiableMap(headers);
        final String host = httpSession.m;

        m3.a_2.m_2 response;
        switch (route) {
            case "/status":
            case "status": {
                response = newBytesResponse(
                        m_2.d_2.OK,
                        "text/plain",
                        "UP"
                );
            }
            break;

            case "/info":
            case "info": {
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
                        obj.put("latitude", LocationTracker.currentLocation.getLatitude());
                        obj.put("longitude", LocationTracker.currentLocation.getLongitude());
                    }
                } catch (final JSONException e) {
                    Log2.tag("EmbeddedWebServer").error(
                            "Error getting info: e = %s",
                            e.getMessage()
                    );
                }

                response = newBytesResponse(
                        m_2.d_2.OK,
                        "application/json",
                        obj.toString()
                );
            }
            break;

            case "/criteria":
            case "criteria": {
                if (!g3.b_2.a(httpSession.g, 3)) {
                    response = newBytesResponse(
                            m_2.d_2.METHOD_NOT_ALLOWED,
                            "text/plain",
                            "Method not allowed"
                    );
                } else {
                    final Map<String, String> files = new HashMap<>();
                    try {
                        httpSession.h(files);
                        final JSONArray criteria = new JSONArray(files.get("postData"));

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

                        EventBus.getDefault().post(new FlagState());
                        response = newBytesResponse(
                                m_2.d_2.NO_CONTENT,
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
                if (!g3.b_2.a(httpSession.g, 3)) {
                    response = newBytesResponse(
                            m_2.d_2.METHOD_NOT_ALLOWED,
                            "text/plain",
                            "Method not allowed"
                    );
                } else {
                    final Map<String, String> files = new HashMap<>();
                    try {
                        httpSession.h(files);
                        final JSONObject details = new JSONObject(files.get("postData"));

                        EventBus.getDefault().post(new NameIdPair(
                                details.getString("trigger"),
                                details.optInt("id", 0)
                        ));
                        response = newBytesResponse(m_2.d_2.NO_CONTENT, "text/plain", "");
                    } catch (final Exception e) {
                        response = internalError("Failed to parse body");
                    }
                }
            }
            break;

            case "/fault":
            case "fault":
                if (!host.equalsIgnoreCase("localhost")) {
                    response = forbidden("External access not allowed to this resource");
                } else {
                    if (!g3.b_2.a(httpSession.g, 3)) {
                        response = newBytesResponse(
                                m_2.d_2.METHOD_NOT_ALLOWED,
                                "text/plain",
                                "Method not allowed"
                        );
                    } else {
                        final Map<String, String> files = new HashMap<>();
                        try {
                            httpSession.h(files);
                            final JSONObject details = new JSONObject(files.get("postData"));
                            final String key = details.getString("key");
                            // Keys of the form "<name>_<id>" carry the schedule id after the underscore
                            if (key.contains("_")) {
                                final String[] split = key.split("_");
                                final int code = details.getInt("code");
                                final int scheduleId = Integer.parseInt(split[1]);
                                final int ttl = details.getInt("ttl");
                                final String reason = details.getString("reason");
                                final ErrorEvent errorEvent = new ErrorEvent(
                                        code,
                                        reason,
                                        new LocalDateTime().E(ttl),
                                        scheduleId
                                );
                                errorEvent.key = key;
                                FaultManager.report(errorEvent);
                            } else {
                                FaultManager.report(
                                        key,
                                        details.getInt("code"),
                                        details.getInt("ttl"),
                                        details.getString("reason")
                                );
                            }

                            response = newBytesResponse(m_2.d_2.NO_CONTENT, "text/plain", "");
                        } catch (final Exception e) {
                            response = internalError("Failed to parse body");
                        }
                    }
                }
                break;

            default:

                if (route.startsWith("/duration/") || route.startsWith("duration/")) {
                    if (!g3.b_2.a(httpSession.g, 3)) {
                        response = newBytesResponse(
                                m_2.d_2.METHOD_NOT_ALLOWED,
                                "text/plain",
                                "Method not allowed"
                        );
                    } else {
                        String mode = "extend";

                        if (!route.contains(mode)) {
                            mode = "set";

                            if (!route.contains(mode)) {
                                mode = "expire";

                                if (!route.contains(mode)) {
                                    response = newBytesResponse(
                                            m_2.d_2.NOT_ACCEPTABLE,
                                            "text/plain",
                                            "Invalid Route"
                                    );

                                    break;
                                }
                            }
                        }

                        final Map<String, String> files = new HashMap<>();
                        try {
                            httpSession.h(files);
                            final JSONObject details = new JSONObject(files.get("postData"));

                            EventBus.getDefault().post(new IdOrder(
                                    details.getInt("id"),
                                    details.optInt("duration", 0),
                                    mode
                            ));
                            response = newBytesResponse(m_2.d_2.NO_CONTENT, "text/plain", "");
                        } catch (final Exception e) {
                            response = internalError("Failed to parse body");
                        }
                    }
                } else if (route.startsWith("/realtime") || route.startsWith("realtime")) {
                    try {
                        final List<String> dataKey = httpSession.h.get("dataKey");
                        if ((dataKey == null) || dataKey.isEmpty()) {
                            response = newBytesResponse(
                                    m_2.d_2.BAD_REQUEST,
                                    "text/plain",
                                    "No data key"
                            );
                        } else {
                            Log2.tag("EmbeddedWebServer").info("realtimeDataResponse: %s", dataKey);

                            final Registry registry;
                            synchronized (Registry.class) {
                                if (Registry.instance == null) {
                                    Registry.instance = new Registry();
                                }
                                registry = Registry.instance;
                            }

                            String value = null;
                            final String key = dataKey.get(0);
                            final HashMap<String, Registry.Entry> entries = registry.entries;
                            if (entries.containsKey(key)) {
                                final Registry.Entry entry = entries.get(key);
                                if (entry != null) {
                                    value = entry.value;
                                }
                            }

                            response = newBytesResponse(
                                    m_2.d_2.OK,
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
                        response = forbidden("Won't serve ../ for security reasons.");
                    } else {
                        boolean canServeUri = false;
                        File homeDir = null;

                        String processedRoute = route.trim().replace(File.separatorChar, '/');
                        if (processedRoute.indexOf('?') >= 0) {
                            processedRoute = processedRoute.substring(0, processedRoute.indexOf('?'));
                        }

                        for (int i = 0; !canServeUri && i < directories.size(); i++) {
                            homeDir = directories.get(i);
                            canServeUri = new File(homeDir, processedRoute).exists();
                        }

                        if (!canServeUri) {
                            response = newBytesResponse(m_2.d_2.NOT_FOUND, "text/plain", "Error 404, file not found.");
                        } else {
                            final File file = new File(homeDir, processedRoute);
                            if (file.isDirectory()) {
                                /* Note that we don't support directorys yet. */
                                response = forbidden("No directory listing.");
                            } else {
                                if (processedRoute.contains(".html") && httpSession.h.containsKey("width")) {
                                    response = null;

                                    try {
                                        final String viewPortWidth = httpSession.g().get("width");

                                        // Get the HTML
                                        final String html = Files.asCharSource(
                                                file,
                                                StandardCharsets.UTF_8
                                        ).read();

                                        if (html.contains("[[ViewPortWidth]]") && viewPortWidth != null) {
                                            response = newBytesResponse(
                                                    m_2.d_2.OK,
                                                    "text/html",
                                                    html.replace("[[ViewPortWidth]]", HtmlEscapers.htmlEscaper().escape(viewPortWidth))
                                            );
                                        } else {
                                            response = serveFile(header, file, c(processedRoute));
                                        }
                                    } catch (final IOException ioe) {
                                        // Give up
                                    }
                                } else if (processedRoute.contains(".json")) {
                                    try {
                                        final String id = processedRoute.replace("/", "");
                                        final String[] split = id.split("\\.");
                                        EventBus.getDefault().post(new OptionalId(Integer.parseInt(split[0]), 0));
                                    } catch (final Exception ignored) {
                                    }
                                    response = serveFile(header, file, c(processedRoute));
                                } else {
                                    response = serveFile(header, file, c(processedRoute));

                                }

                                if (response == null) {
                                    return newBytesResponse(
                                            m_2.d_2.NOT_FOUND,
                                            "text/plain",
                                            "Error 404, file not found."
                                    );
                                }

                                Log2.tag("EmbeddedWebServer").info("respond: %s [%s]", ((m_2.d_2) response.c).c, processedRoute);
                            }
                        }
                    }
                }

                break;
        }

        return response;
    }

    @Override
    public final boolean j(final m3.a_2.m_2 response) {
        return false;
    }

}
