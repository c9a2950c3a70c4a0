package app.logging;

import org.joda.time.LocalDateTime;

/**
 * A fault: a code and reason under a key, kept until its expiry. Without an expiry it is an
 * error that stays until cleared.
 */
public final class ErrorEvent {
    public final int code;
    public final String reason;
    public final LocalDateTime date = new LocalDateTime();
    public final LocalDateTime expiry;
    public final int mediaId;
    public String key;
    public String uri;

    public ErrorEvent(int code, String reason) {
        this(code, reason, null, 0);
    }

    public ErrorEvent(int code, String reason, LocalDateTime expiry, int mediaId) {
        this.code = code;
        this.reason = reason;
        this.expiry = expiry;
        this.mediaId = mediaId;
        this.key = code + "_" + mediaId;
    }
}
