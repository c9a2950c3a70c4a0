package app.command;

import java.util.ArrayList;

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
     * The text associated with this entry
     */
    public String text;

    /**
     * Has this entry been handled?
     */
    public boolean done = false;

    /**
     * Constructor
     */
    public TimedEntry() {
        new ArrayList<>();
    }
}
