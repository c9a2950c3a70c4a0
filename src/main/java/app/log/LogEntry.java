package app.log;

import android.content.Context;

import org.joda.time.LocalDateTime;

/**
 * One line for the CMS log: level 1 is an error, any other level is audit. The five-argument
 * form is an event (an alert) with its type, alert type ("start", "end" or "both") and reference.
 */
public final class LogEntry {
    public final Context context;
    public final String category;
    public final String method;
    public final String message;
    public final LocalDateTime date = new LocalDateTime();
    public String eventType;
    public String alertType;
    public String ref;

    public LogEntry(Context context, String method, String message) {
        this(context, 1, method, message);
    }

    public LogEntry(Context context, int level, String method, String message) {
        this.context = context;
        this.category = level == 1 ? "error" : "audit";
        this.method = method;
        this.message = message;
    }

    public LogEntry(Context context, String eventType, String alertType, String ref, String message) {
        this.context = context;
        this.category = "event";
        this.method = eventType;
        this.message = message;
        this.eventType = eventType;
        this.alertType = alertType;
        this.ref = ref;
    }
}
