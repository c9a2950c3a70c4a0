package app.command;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.root.RootAccess;
import logging.Log2;
import uk.org.galrivio.command.Command;

/**
 * {@code rs232|<serial device>[,<baud>]|<data>}: writes the data to the serial port (for example
 * /dev/ttyS0 or a USB adapter's /dev/ttyUSB0), setting the speed first when given.
 */
public final class RS232Command {
    public Command command;

    /**
     * @param readResponse wait up to a second for a reply; it is then logged and must not be empty
     */
    public boolean execute(boolean readResponse) throws Exception {
        String[] parts = command.commandString.split("\\|", 3);
        if (parts.length < 3) {
            throw new Exception("RS232 command needs a port and data");
        }
        String[] port = parts[1].split(",");

        if (port.length > 1) {
            RootAccess.run("sh", new String[]{"stty -F " + port[0] + " " + Integer.parseInt(port[1].trim()) + " raw -echo"});
        }

        try (OutputStream out = new FileOutputStream(port[0])) {
            out.write(parts[2].getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        if (!readResponse) {
            return true;
        }

        try (InputStream in = new FileInputStream(port[0])) {
            StringBuilder reply = new StringBuilder();
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                if (in.available() > 0) {
                    reply.append((char) in.read());
                } else {
                    Thread.sleep(50);
                }
            }
            Log2.forTag("RS232Command").info("execute: reply %s", reply);
            return reply.length() > 0;
        }
    }
}
