package app.schedule;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;

/**
 * startedAt is captured at construction, and the tags start empty. layoutId, scheduleId and status
 * start at 0, while mediaId and title start null.
 */
public final class SessionState {
    public final ArrayList<String> tags = new ArrayList<>();
    public final String name;
    public final LocalDateTime startedAt = new LocalDateTime();
    public final boolean statsEnabled;
    public String mediaId;
    public String title;
    public int layoutId;
    public int scheduleId;
    public int status = 0;

    public SessionState(String name, boolean statsEnabled) {
        this.name = name;
        this.statsEnabled = statsEnabled;
    }
}
