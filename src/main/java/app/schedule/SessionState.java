package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * startedAt is captured at construction, and the log starts empty. count, index and status start
 * at 0, while label and title start null.
 */
public final class SessionState {
    public final ArrayList<String> log = new ArrayList<>();
    public final String name;
    public final LocalDateTime startedAt = new LocalDateTime();
    public final boolean enabled;
    public String label;
    public String title;
    public int count;
    public int index;
    public int status = 0;

    public SessionState(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
