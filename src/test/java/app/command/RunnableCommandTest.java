/*
 * Robolectric tests that run one RunnableCommand at a time on the test thread and read back the
 * alert it wrote to the database's log table. run() builds a Command with an optional validation
 * pattern, and alert() fetches the newest "Command" message. Each test covers one command form: a
 * shell line, an intent broadcast, an HTTP request to a local server, a wifi setup with an unknown
 * certificate type, and a display-control command sent to a fixed loopback port on which the test
 * itself listens.
 */
package app.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import app.data.DatabaseHelper;
import app.settings.Configuration;
import standin.StandInServer;
import support.Reset;
import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;

@RunWith(RobolectricTestRunner.class)
public class RunnableCommandTest extends Reset {
    private final Context context = RuntimeEnvironment.getApplication();

    private void run(String commandString, String validation) {
        Command command = new Command();
        command.code = "test";
        command.commandString = commandString;
        command.validationString = validation;
        // With "always", a success and a failure both leave an alert, and every test reads that
        // alert back.
        command.createAlertOn = "always";
        // run() is called directly rather than through an executor, so the command's synchronous
        // work is finished when this returns.
        new RunnableCommand(context, command).run();
    }

    /** The alert the command raised: "Success: output" or "Failed: output". */
    private String alert() {
        // Rows come newest first by _id, so when a test runs several commands this returns the
        // last one's message; it returns null when nothing was logged, and try-with-resources
        // closes the cursor.
        try (Cursor cursor = DatabaseHelper.getInstance(context).getDatabase().rawQuery(
                "SELECT message FROM log WHERE event_type = ? ORDER BY _id DESC", new String[]{"Command"})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void shellCommandOutputIsValidatedAndReported() throws Exception {
        // device owner: the shell runs without root
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(context, DeviceAdmin.class));
        // This server receives the notifyStatus call that the command reports after it runs.
        StandInServer cms = StandInServer.start(0, new File("stubs/cms-content"));
        try {
            Configuration.serverUrl = cms.address() + "/xmds.php";
            Configuration.serverKey = cms.serverKey;

            // The output "world" matches the pattern "wor+ld", so the alert is Success and lists
            // both output lines.
            run("echo hello; echo world", "wor+ld");
            assertEquals("Success: [hello, world]", alert());
            // The status reaches the server asynchronously, so this polls up to 100 times at 100
            // ms before reading it.
            for (int i = 0; i < 100 && cms.last("notifyStatus") == null; i++) Thread.sleep(100);
            assertEquals("{\"lastCommandSuccess\":\"true\"}", cms.last("notifyStatus").get("status"));

            // Exit code 3 with no validation gives Failed, and the alert carries what was written
            // to stderr.
            run("echo oops >&2; exit 3", null);
            assertEquals("Failed: [oops]", alert());
        } finally {
            cms.stop();
        }
    }

    @Test
    public void intentCommandIsBroadcast() {
        // Form intent|broadcast|action: nothing is printed, so the alert is "Success: " with empty
        // output.
        run("intent|broadcast|com.example.PING", null);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the most recent broadcast is checked, since others may have been sent earlier.
        assertEquals("com.example.PING", sent.get(sent.size() - 1).getAction());
        assertEquals("Success: ", alert());
    }

    @Test
    public void httpCommandIsSentAndItsStatusDecides() throws Exception {
        // Capacity 2 covers the two requests this test makes; add() throws once the queue is full.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(2);
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // below through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            byte[] reply = "switched".getBytes(StandardCharsets.UTF_8);
            // Only /power answers 200; any other path gets 404, and both send the body "switched".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/power") ? 200 : 404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Status 200 and a body containing "switch" pass validation, so the result is Success.
            run("http|" + base + "/power", "switch");
            assertEquals("GET /power", received.poll(5, TimeUnit.SECONDS));
            assertEquals("Success: [switched]", alert());

            // Same body but status 404 and no validation: the status alone makes this Failed.
            run("http|" + base + "/missing", null);
            assertEquals("GET /missing", received.poll(5, TimeUnit.SECONDS));
            assertEquals("Failed: [switched]", alert());
        } finally {
            // stop(0) closes the server at once without waiting for exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void wifiCommandWithoutACertificateTypeSaysWhy() {
        // The certificate type "pem" has no certificate file, so the command fails with empty
        // output and logs the reason under its own tag.
        run("wifi|office|pem|device|secret", null);
        assertEquals("Failed: ", alert());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WifiConfigureCommand");
        assertEquals("execute: connectToNetwork: no certificate file for type pem", logs.get(logs.size() - 1).msg);
    }

    /** The display's control port is fixed: waits (at most 30 s) while another run on this machine holds it. */
    private static ServerSocket displayControlPort() throws Exception {
        // The 300th failed bind rethrows its BindException instead of sleeping again.
        for (int tries = 1; ; tries++) {
            try {
                // A backlog of 1 is enough for the single connection expected, and binding to
                // loopback only keeps the port off other interfaces.
                return new ServerSocket(20060, 1, InetAddress.getLoopbackAddress());
            } catch (BindException busy) {
                if (tries == 300) throw busy;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void sonyCommandGoesToTheDisplaysControlPort() throws Exception {
        // Set before run() so the command sees this manufacturer in the build properties.
        ShadowBuild.setManufacturer("Sony");
        BlockingQueue<Boolean> connected = new ArrayBlockingQueue<>(1);
        try (ServerSocket display = displayControlPort()) {
            // Accepts one connection, signals it through the queue, writes one line back, and
            // holds the socket open for half a second before closing it.
            Thread accept = new Thread(() -> {
                try (Socket socket = display.accept()) {
                    connected.add(true);
                    OutputStream out = socket.getOutputStream();
                    out.write("answer\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            });
            accept.start();
            run("sony|screenon", null);
            // Waits up to 5 s for the accept thread's signal; a null result fails here.
            assertNotNull(connected.poll(5, TimeUnit.SECONDS));
            assertEquals("Success: ", alert());
        }
    }
}
