package app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CriteriaManager;
import app.dataconnector.DataConnector;
import app.dataconnector.DataConnectorInterface;
import app.schedule.FlagState;
import de.greenrobot.event.EventBus;
import support.Reset;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedWebServerTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();
    private EmbeddedWebServer server;
    private File home;

    @Before
    public void startServer() throws Exception {
        // The library is a subfolder so that secret.txt sits in its parent, which is exactly what
        // the "../" request below tries to reach.
        home = new File(context.getFilesDir(), "library");
        home.mkdirs();
        Files.write(new File(home, "page.txt").toPath(), "hello page".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(context.getFilesDir(), "secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, so every request reads it back through
        // getListeningPort.
        server = new EmbeddedWebServer("127.0.0.1", 0, home);
        server.start();
    }

    @After
    public void stopServer() {
        // Stopping after each test frees the socket before the next test's server starts.
        server.stop();
    }

    /** "STATUS body" of one request. */
    private String request(String method, String path, String body) throws Exception {
        // The path is appended as is, so it must begin with "/" and carry any query string already
        // encoded.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getListeningPort() + path).openConnection();
        connection.setRequestMethod(method);
        // Only a non-null body turns on output and sends a JSON content type; GET calls pass null.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for codes of 400 and up, so those are read
        // from the error stream. That stream may be null with no body, which yields "STATUS " with
        // a trailing space.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void statusAnswersUp() throws Exception {
        assertEquals("200 UP", request("GET", "/status", null));
    }

    /**
     * EventBus finds onEvent by name on a registered object, so this method must stay public with
     * a FlagState parameter for posts to be counted.
     */
    public static class FlagListener {
        int posts;

        public void onEvent(FlagState event) {
            posts++;
        }
    }

    @Test
    public void criteriaPostSetsTheCriterionAndAsksForAScheduleCheck() throws Exception {
        FlagListener listener = new FlagListener();
        EventBus.getDefault().register(listener);

        // 204 carries no body, so the joined reply is "204 " with its trailing space.
        assertEquals("204 ", request("POST", "/criteria", "[{\"metric\":\"weather\",\"value\":\"sunny\",\"ttl\":60}]"));
        assertEquals("sunny", CriteriaManager.getInstance().values.get("weather").value);
        // One accepted post of criteria leads to exactly one FlagState post.
        assertEquals(1, listener.posts);

        assertEquals("405 Method not allowed", request("GET", "/criteria", null));
        assertEquals("500 INTERNAL ERROR: Failed to parse body", request("POST", "/criteria", "not json"));
    }

    @Test
    public void libraryFileIsServedAndAPathOutsideIsRefused() throws Exception {
        assertEquals("200 hello page", request("GET", "/page.txt", null));
        assertEquals("404 Error 404, file not found.", request("GET", "/missing.txt", null));

        // sent as is: an HTTP client would fold the "../" away
        try (Socket socket = new Socket("127.0.0.1", server.getListeningPort())) {
            socket.getOutputStream().write("GET /../secret.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(reply, reply.startsWith("HTTP/1.1 403 Forbidden"));
            assertTrue(reply, reply.endsWith("FORBIDDEN: Won't serve ../ for security reasons."));
        }
    }

    @Test
    public void aRangePastTheEndIsCutToTheFile() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getListeningPort())) {
            socket.setSoTimeout(5000);
            // page.txt holds "hello page", 10 bytes. A range of 6-99 runs past the end and is cut
            // to 6-9, which is 4 bytes, the word "page".
            socket.getOutputStream().write("GET /page.txt HTTP/1.1\r\nHost: localhost\r\nRange: bytes=6-99\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            assertTrue(reply, reply.startsWith("HTTP/1.1 206 Partial Content"));
            assertTrue(reply, reply.contains("Content-Range: bytes 6-9/10\r\n") && reply.contains("Content-Length: 4\r\n"));
            assertTrue(reply, reply.endsWith("\r\n\r\npage"));
        }
    }

    @Test
    public void dataSetThroughTheConnectorBridgeIsReadBackFromRealtime() throws Exception {
        DataConnector connector = new DataConnector();
        connector.js = "connector.js";
        // connector.js is the script name passed to the page; starting the connector writes the
        // bridge script into the files dir and loads the page in its WebView.
        connector.start(context);
        // the page (the app's asset, put in the library) and the bridge under the name xiboDC.js uses
        assertTrue(new File(context.getFilesDir(), "xiboDC.js").exists());
        assertEquals("http://localhost:9696/data_connector.html?js=connector.js", shadowOf(connector.webView).getLastLoadedUrl());
        DataConnectorInterface bridge = (DataConnectorInterface) shadowOf(connector.webView).getJavascriptInterface("xiboDCInterface");

        bridge.setData("temperature", "21");
        // A known key returns its value as the body with 200, an unknown key returns 200 with an
        // empty body, and a missing dataKey parameter returns 400.
        assertEquals("200 21", request("GET", "/realtime?dataKey=temperature", null));
        assertEquals("200 ", request("GET", "/realtime?dataKey=unknown", null));
        assertEquals("400 No data key", request("GET", "/realtime", null));
    }
}
