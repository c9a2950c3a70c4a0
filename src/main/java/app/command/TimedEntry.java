package app.command;

import org.joda.time.LocalDateTime;

/**
 * A timestamped text entry
 */
public final class TimedEntry {
    /**
     * The timestamp
     */
    public LocalDateTime timestamp;

    /**
     * The code of the command to run
     */
    public String commandCode;

    /**
     * Has this entry been handled?
     */
    public boolean done = false;

    /**
     * Constructor
     */
    public TimedEntry() {
    }
}
