package app.root;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands in a shell ("sh") or as the super user ("su"), and tells whether su is available.
 */
public final class RootAccess {

    /**
     * True when su starts and runs a command as uid 0.
     */
    public static boolean isAvailable() {
        List<String> output = run("su", new String[]{"id"});
        if (output == null) {
            return false;
        }
        for (String line : output) {
            if (line.contains("uid=0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the commands in one shell and returns its standard output lines, or null when the
     * shell cannot be run.
     */
    public static ArrayList<String> run(String shell, String[] commands) {
        ArrayList<String> output = new ArrayList<>();
        try {
            run(shell, commands, output, new ArrayList<String>());
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the command in the shell, collecting standard output and standard error; returns the
     * exit code.
     */
    public static int run(String shell, String command, List<String> stdout, List<String> stderr) throws Exception {
        return run(shell, new String[]{command}, stdout, stderr);
    }

    public static int run(String shell, String[] commands, List<String> stdout, List<String> stderr) throws Exception {
        Process process = Runtime.getRuntime().exec(shell);
        Thread errorReader = readLines(process.getErrorStream(), stderr);
        Thread outputReader = readLines(process.getInputStream(), stdout);

        OutputStream stdin = process.getOutputStream();
        try {
            for (String command : commands) {
                stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            }
            stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        } catch (Exception ignored) {
            // the shell has already gone; its exit code tells
        } finally {
            try { stdin.close(); } catch (Exception ignored) { }
        }

        int exit = process.waitFor();
        outputReader.join();
        errorReader.join();
        return exit;
    }

    private static Thread readLines(final InputStream stream, final List<String> lines) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                } catch (Exception ignored) {
                    // stream closed with the process
                }
            }
        }, "RootAccessReader");
        reader.start();
        return reader;
    }
}
