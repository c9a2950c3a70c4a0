// Stand-in for the CMS's XMDS service (SOAP 1.1 at /xmds.php, part of StandInServer): answers the player's calls from a content folder.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The content folder holds: {@code schedule.xml} (answered to "schedule"), {@code settings.xml}
 * (root whose child elements are the display settings answered by registerDisplay),
 * layouts {@code <id>.xlf} (a {@code code} attribute on the root is the layout's code) and media
 * files (listed by requiredFiles, served by getFile),
 * optionally {@code weather.json} (getWeather), {@code widgets/<widgetId>.json} (getData),
 * {@code dependencies/<name>} (getDependency), {@code update.json} (the update announcement
 * registerDisplay sends as version_instructions), {@code http.txt} (names of media offered for
 * download over HTTP from /files/, one a line) and {@code purge.txt} (stored names the player is
 * to delete, one a line).
 */
final class Xmds {
    static final String READY = "Display is active and ready to start.";
    static final List<String> RESERVED = Arrays.asList("schedule.xml", "settings.xml", "weather.json", "update.json",
            "http.txt", "purge.txt");
    /** Widgets the CMS renders to HTML (type resource in requiredFiles, fetched by getResource). */
    static final List<String> HTML_TYPES = Arrays.asList("text", "ticker", "embedded", "datasetview", "webpage");
    static final String DEFAULT_SETTINGS = "<settings>"
            + "<collectInterval>60</collectInterval>"
            + "<downloadStartWindow>00:00</downloadStartWindow><downloadEndWindow>00:00</downloadEndWindow>"
            + "<statsEnabled type=\"checkbox\">1</statsEnabled><aggregationLevel>Individual</aggregationLevel>"
            + "<logLevel>info</logLevel><screenShotRequested type=\"checkbox\">0</screenShotRequested>"
            + "</settings>";

    /** Lowest XMDS version offering each method (registerDisplay, requiredFiles, ... : 3). */
    static final Map<String, Integer> SINCE = new HashMap<>();
    /** Name of the result element of each reply. */
    static final Map<String, String> RESULT = new HashMap<>();

    static {
        for (String m : new String[]{"registerDisplay", "requiredFiles", "schedule", "getFile", "getResource",
                "mediaInventory", "submitLog", "submitStats"})
            SINCE.put(m, 3);
        for (String m : new String[]{"notifyStatus", "submitScreenshot"})
            SINCE.put(m, 4);
        SINCE.put("reportFaults", 6);
        for (String m : new String[]{"getDependency", "getData", "getWeather"})
            SINCE.put(m, 7);
        RESULT.put("registerDisplay", "ActivationMessage");
        RESULT.put("requiredFiles", "RequiredFilesXml");
        RESULT.put("schedule", "ScheduleXml");
        RESULT.put("getFile", "file");
        RESULT.put("getDependency", "file");
        RESULT.put("getResource", "resource");
        RESULT.put("getData", "data");
        RESULT.put("getWeather", "data");
    }

    /** A SOAP Fault to answer. */
    static final class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    final StandInServer server;
    final int version = 7;
    /** Rate-limited methods and the Retry-After (seconds) their calls are answered with. */
    final Map<String, Integer> retryAfter = new ConcurrentHashMap<>();
    private final Set<String> displays = ConcurrentHashMap.newKeySet();
    /** When settings.xml was last changed as a screenshot arrived: its request is then answered. */
    private volatile long screenShotTaken = -1;

    Xmds(StandInServer server) {
        this.server = server;
    }

    /** GET ?what answers the version; POST is a SOAP call. */
    void handle(HttpExchange ex) throws Exception {
        Map<String, String> query = StandInServer.query(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("GET")) {
            if (query.containsKey("what")) {
                server.record("what", query, false, null, null);
                StandInServer.send(ex, 200, "text/plain", "" + version);
            } else {
                StandInServer.send(ex, 400, "text/plain", "XMDS: POST a SOAP request, or GET ?what");
            }
            return;
        }
        if (!ex.getRequestMethod().equals("POST")) {
            StandInServer.send(ex, 405, "text/plain", "POST or GET only");
            return;
        }

        String method;
        Map<String, String> params = new LinkedHashMap<>();
        try {
            Element body = null;
            Element root = parse(new InputSource(new ByteArrayInputStream(StandInServer.body(ex))), true).getDocumentElement();
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && "Body".equals(n.getLocalName()))
                    body = (Element) n;
            Element call = firstElement(body);
            method = call.getLocalName();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    params.put(n.getLocalName(), n.getTextContent());
        } catch (Exception e) {
            fault(ex, "Malformed SOAP request: " + e);
            return;
        }

        try {
            answer(ex, method, params, query);
        } catch (Fault f) {
            fault(ex, f.getMessage());
        }
    }

    private void answer(HttpExchange ex, String method, Map<String, String> params, Map<String, String> query) throws Exception {
        int v = version;
        try {
            v = Integer.parseInt(query.get("v"));
        } catch (NumberFormatException e) {
            // no ?v=: the server's version
        }

        switch (method) {
            case "submitLog": server.record(method, params, true, "logXml", "xml"); break;
            case "submitStats": server.record(method, params, true, "statXml", "xml"); break;
            case "mediaInventory": server.record(method, params, true, "mediaInventory", "xml"); break;
            case "notifyStatus": server.record(method, params, true, "status", "json"); break;
            case "submitScreenshot":
                server.record(method, params, true, "screenShot", "jpg");
                screenShotTaken = new File(server.content, "settings.xml").lastModified();
                break;
            case "reportFaults": server.record(method, params, true, "fault", "json"); break;
            case "registerDisplay": server.record(method, params, true, null, "txt"); break;
            default: server.record(method, params, false, null, null);
        }

        Integer wait = retryAfter.get(method);
        if (wait != null) {
            ex.getResponseHeaders().set("Retry-After", "" + wait);
            StandInServer.send(ex, 429, "text/plain", "Too many requests, retry after " + wait + " seconds");
            return;
        }

        Integer since = SINCE.get(method);
        if (since == null || v < since)
            throw new Fault("Function (\"" + method + "\") is not a valid method for this service (v" + v + ")");
        if (!server.serverKey.equals(params.get("serverKey")))
            throw new Fault("The Server key you entered does not match with the server key at this address");
        String hardwareKey = params.get("hardwareKey");
        if (StandInServer.isEmpty(hardwareKey))
            throw new Fault("Missing hardwareKey");
        if (!method.equals("registerDisplay") && !displays.contains(hardwareKey))
            throw new Fault("This Display is not registered");

        switch (method) {
            case "registerDisplay":
                displays.add(hardwareKey);
                reply(ex, method, "string", v <= 3 ? READY : registration());
                break;
            case "requiredFiles":
                reply(ex, method, "string", requiredFiles());
                break;
            case "schedule":
                reply(ex, method, "string", schedule());
                break;
            case "getFile": {
                // v3 names the stored file (filePath), later versions the id (fileId)
                File file = params.containsKey("filePath") ? contentFile(params.get("filePath"))
                        : "layout".equals(params.get("fileType")) ? contentFile(params.get("fileId") + ".xlf")
                        : contentFile(params.get("fileId"));
                reply(ex, method, "base64Binary", chunk(file, params.get("chunkOffset"), params.get("chuckSize")));
                break;
            }
            case "getDependency":
                reply(ex, method, "base64Binary", chunk(folderFile("dependencies", params.get("id")),
                        params.get("chunkOffset"), params.get("chunkSize")));
                break;
            case "getResource":
                reply(ex, method, "string", resource(params.get("layoutId"), params.get("regionId"), params.get("mediaId")));
                break;
            case "getData": {
                File data = folderFile("widgets", params.get("widgetId") + ".json");
                if (data == null)
                    throw new Fault("Unknown widget " + params.get("widgetId"));
                reply(ex, method, "string", read(data));
                break;
            }
            case "getWeather": {
                File weather = new File(server.content, "weather.json");
                // This stub answers with weather.json or an empty JSON object, whereas the real
                // service gets the forecast for the display's location from a weather provider
                // instead of reading a file.
                reply(ex, method, "string", weather.isFile() ? read(weather) : "{}");
                break;
            }
            case "mediaInventory":
            case "submitLog":
            case "submitStats": {
                String xml = params.get(method.equals("mediaInventory") ? "mediaInventory" : method.equals("submitLog") ? "logXml" : "statXml");
                try {
                    parse(new InputSource(new StringReader(xml == null ? "" : xml)), false);
                } catch (Exception e) {
                    throw new Fault(method + ": not valid XML");
                }
                reply(ex, method, "boolean", "true");
                break;
            }
            default: // notifyStatus, submitScreenshot, reportFaults: recorded above
                reply(ex, method, "boolean", "true");
        }
    }

    /** GET /clock: the time as yyyy-MM-dd'T'HH:mm:ssZ. */
    void clock(HttpExchange ex) throws IOException {
        StandInServer.send(ex, 200, "text/plain", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date()));
    }

    // ---- answers -------------------------------------------------------------------------------

    /** The registerDisplay (v4+) reply: READY, the crc32 of the files list and schedule, the settings. */
    private String registration() throws Exception {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        File settingsFile = new File(server.content, "settings.xml");
        Document settings = parse(settingsFile.isFile()
                ? new InputSource(settingsFile.toURI().toString())
                : new InputSource(new StringReader(DEFAULT_SETTINGS)), false);

        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element display = doc.createElement("display");
        doc.appendChild(display);
        display.setAttribute("date", now);
        display.setAttribute("localDate", now);
        display.setAttribute("timezone", TimeZone.getDefault().getID());
        display.setAttribute("status", "0");
        display.setAttribute("code", "READY");
        display.setAttribute("message", READY);
        File update = new File(server.content, "update.json");
        display.setAttribute("version_instructions", update.isFile() ? read(update).trim() : "");
        display.setAttribute("checkRf", crc32(requiredFiles()));
        display.setAttribute("checkSchedule", crc32(schedule()));
        for (Node n = settings.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                display.appendChild(doc.importNode(n, true));
        // the screenshot asked for has arrived: no more until settings.xml changes
        if (settingsFile.lastModified() == screenShotTaken) {
            NodeList requested = display.getElementsByTagName("screenShotRequested");
            for (int i = 0; i < requested.getLength(); i++)
                requested.item(i).setTextContent("0");
        }

        Transformer out = TransformerFactory.newInstance().newTransformer();
        out.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter text = new StringWriter();
        out.transform(new DOMSource(doc), new StreamResult(text));
        return text.toString();
    }

    private String schedule() throws IOException {
        File schedule = new File(server.content, "schedule.xml");
        return schedule.isFile() ? read(schedule) : "<schedule/>";
    }

    /**
     * Every layout and media file of the content folder, the HTML widgets of the layouts, widget
     * data, dependencies and the purge list.
     */
    private String requiredFiles() throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        List<String> http = lines("http.txt");
        for (File file : files(server.content)) {
            String name = file.getName();
            String sum = " md5=\"" + md5(file) + "\" size=\"" + file.length() + "\"";
            if (name.matches("\\d+\\.xlf")) {
                String id = name.substring(0, name.length() - 4);
                String code = parse(new InputSource(file.toURI().toString()), false).getDocumentElement().getAttribute("code");
                xml.append("<file type=\"layout\" id=\"").append(id).append("\" path=\"").append(id).append('"').append(sum)
                        .append(code.isEmpty() ? "" : " code=\"" + escape(code) + "\"").append("/>");
            } else if (http.contains(name)) {
                xml.append("<file type=\"media\" id=\"").append(escape(name)).append("\" download=\"http\" path=\"")
                        .append(escape(server.address() + "/files/" + name)).append("\" saveAs=\"").append(escape(name)).append('"')
                        .append(sum).append("/>");
            } else {
                xml.append("<file type=\"media\" id=\"").append(escape(name)).append("\" path=\"").append(escape(name)).append('"').append(sum).append("/>");
            }
        }
        for (File file : files(server.content)) {
            if (!file.getName().matches("\\d+\\.xlf"))
                continue;
            String layoutId = file.getName().substring(0, file.getName().length() - 4);
            long updated = file.lastModified() / 1000;
            Document layout = parse(new InputSource(file.toURI().toString()), false);
            NodeList regions = layout.getElementsByTagName("region");
            for (int r = 0; r < regions.getLength(); r++) {
                Element region = (Element) regions.item(r);
                NodeList media = region.getElementsByTagName("media");
                for (int m = 0; m < media.getLength(); m++) {
                    Element widget = (Element) media.item(m);
                    if (!isHtml(widget))
                        continue;
                    xml.append("<file type=\"resource\" id=\"").append(escape(widget.getAttribute("id")))
                            .append("\" layoutid=\"").append(layoutId)
                            .append("\" regionid=\"").append(escape(region.getAttribute("id")))
                            .append("\" mediaid=\"").append(escape(widget.getAttribute("id")))
                            .append("\" updated=\"").append(updated).append("\"/>");
                }
            }
        }
        for (File file : files(new File(server.content, "widgets"))) {
            if (file.getName().matches("\\d+\\.json"))
                xml.append("<file type=\"widget\" id=\"").append(file.getName().replace(".json", "")).append("\" updateInterval=\"60\"/>");
        }
        for (File file : files(new File(server.content, "dependencies"))) {
            xml.append("<file type=\"dependency\" fileType=\"bundle\" id=\"").append(escape(file.getName()))
                    .append("\" path=\"").append(escape(file.getName())).append("\" md5=\"").append(md5(file))
                    .append("\" size=\"").append(file.length()).append("\"/>");
        }
        List<String> purge = lines("purge.txt");
        if (!purge.isEmpty()) {
            xml.append("<purge>");
            for (String name : purge)
                xml.append("<item storedAs=\"").append(escape(name)).append("\"/>");
            xml.append("</purge>");
        }
        return xml.append("</files>").toString();
    }

    /** The non-empty lines of a content file, none if it is missing. */
    private List<String> lines(String name) throws IOException {
        File file = new File(server.content, name);
        List<String> lines = new ArrayList<>();
        if (file.isFile())
            for (String line : read(file).split("\\R"))
                if (!line.trim().isEmpty())
                    lines.add(line.trim());
        return lines;
    }

    /** The HTML page of one widget of a layout: its text (raw or options "text", or "embedHtml"). */
    private String resource(String layoutId, String regionId, String mediaId) throws Exception {
        File file = contentFile(layoutId + ".xlf");
        if (file != null) {
            Document layout = parse(new InputSource(file.toURI().toString()), false);
            NodeList regions = layout.getElementsByTagName("region");
            for (int r = 0; r < regions.getLength(); r++) {
                Element region = (Element) regions.item(r);
                if (!region.getAttribute("id").equals(regionId))
                    continue;
                NodeList media = region.getElementsByTagName("media");
                for (int m = 0; m < media.getLength(); m++) {
                    Element widget = (Element) media.item(m);
                    if (!widget.getAttribute("id").equals(mediaId) || !isHtml(widget))
                        continue;
                    // This stub builds the page from only the widget's own text or embedHtml
                    // option inside a fixed HTML shell, whereas the real service renders each
                    // widget through its module's template.
                    String content = option(widget, "text");
                    if (content.isEmpty())
                        content = option(widget, "embedHtml");
                    return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<meta name=\"viewport\" content=\"width=" + region.getAttribute("width")
                            + ", height=" + region.getAttribute("height") + ", user-scalable=no\">"
                            + "<style>html,body{margin:0;padding:0;overflow:hidden;background:transparent}</style>"
                            + "</head><body>" + content + "</body></html>";
                }
            }
        }
        throw new Fault("Unknown widget: layout " + layoutId + ", region " + regionId + ", media " + mediaId);
    }

    /** base64 of bytes [offset, offset + size) of the file (empty past its end). */
    private static String chunk(File file, String offset, String size) throws Exception {
        if (file == null)
            throw new Fault("Unknown file");
        long from;
        long length;
        try {
            from = Long.parseLong(offset);
            length = Long.parseLong(size);
        } catch (NumberFormatException e) {
            throw new Fault("Invalid chunk offset or size");
        }
        if (from < 0 || length < 0)
            throw new Fault("Invalid chunk offset or size");
        byte[] data = new byte[(int) Math.max(0, Math.min(length, file.length() - from))];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            in.readFully(data);
        }
        return Base64.getEncoder().encodeToString(data);
    }

    // ---- content folder ------------------------------------------------------------------------

    /** A listed file of the content folder by name, or null. */
    File contentFile(String name) {
        if (name == null || RESERVED.contains(name))
            return null;
        return folderFile(".", name);
    }

    private File folderFile(String folder, String name) {
        if (name == null || name.isEmpty() || name.startsWith(".") || name.contains("/") || name.contains("\\"))
            return null;
        File file = new File(new File(server.content, folder), name);
        return file.isFile() ? file : null;
    }

    /** Plain files of a folder, by name, without hidden and reserved ones. */
    private static File[] files(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith(".") && !RESERVED.contains(f.getName()));
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }

    private static boolean isHtml(Element widget) {
        return widget.getAttribute("render").equals("html") || HTML_TYPES.contains(widget.getAttribute("type"));
    }

    /** Text of a raw or options child of a media element, "" if none. */
    private static String option(Element widget, String name) {
        for (String group : new String[]{"raw", "options"}) {
            NodeList holders = widget.getElementsByTagName(group);
            for (int i = 0; i < holders.getLength(); i++)
                for (Node n = holders.item(i).getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element && n.getNodeName().equals(name))
                        return n.getTextContent();
        }
        return "";
    }

    // ---- SOAP and helpers ----------------------------------------------------------------------

    private static void reply(HttpExchange ex, String method, String type, String value) throws IOException {
        String result = RESULT.getOrDefault(method, "success");
        StandInServer.send(ex, 200, "text/xml", envelope("<ns1:" + method + "Response><" + result + " xsi:type=\"xsd:" + type + "\">"
                + escape(value) + "</" + result + "></ns1:" + method + "Response>"));
    }

    private static void fault(HttpExchange ex, String message) throws IOException {
        StandInServer.send(ex, 500, "text/xml", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Sender</faultcode><faultstring>"
                + escape(message) + "</faultstring></SOAP-ENV:Fault>"));
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"urn:xmds\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static Document parse(InputSource source, boolean namespaces) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(namespaces);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        db.setErrorHandler(new DefaultHandler()); // throws on fatal errors, prints nothing
        return db.parse(source);
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("no element in " + parent.getNodeName());
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** As the player computes it: CRC32 of the text's bytes, in decimal. */
    static String crc32(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue() + "";
    }

    static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
