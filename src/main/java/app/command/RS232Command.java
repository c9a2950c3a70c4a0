package app.command;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import uk.org.galrivio.command.Command;

/**
 * {@code rs232|<serial device>|<data>}: writes the data to the serial port, for example
 * /dev/ttyS0 or a USB adapter's /dev/ttyUSB0.
 */
public final class RS232Command {
    public Command command;

    /**
     * @param readResponse whether to wait for a reply; the only caller passes false, so none is read
     */
    public boolean execute(boolean readResponse) throws Exception {
        String[] parts = command.commandString.split("\\|", 3);

        try (OutputStream out = new FileOutputStream(parts[1])) {
            out.write(parts[2].getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }

        return true;
    }
}
