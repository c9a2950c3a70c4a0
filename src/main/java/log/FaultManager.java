/*
 * Keeps a process-wide map of fault events, keyed by their key, inside a lazily created singleton.
 * The static methods that touch the map lock on that singleton, and the synchronized updateFaults
 * uses the same monitor. report adds an entry or replaces one. clearError drops the entries that
 * have no expiry. hasFaults, isFaulty and updateFaults first purge the entries whose expiry has
 * passed, and updateFaults then writes the map as JSON.
 */
package log;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Iterator;

import org.joda.time.LocalDateTime;

import app.logging.ErrorEvent;
import app.web.LocalDateTimeAdapter;

/**
 * The faults this display has: media that failed, memory alarms, a missing licence. Each is kept
 * under its key until it expires, saved in the FAULTS preferences and reported to the CMS.
 */
public final class FaultManager {
    public static FaultManager instance;
    public HashMap<String, ErrorEvent> faults = new HashMap<>();
    public final Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeAdapter()).create();

    public static synchronized FaultManager getInstance() {
        if (instance == null) {
            instance = new FaultManager();
        }
        return instance;
    }

    /**
     * Builds an event that expires ttlSeconds from now, with media id 0. For example, 300 gives an
     * expiry five minutes ahead. Key and uri both take the key, so isFaulty matches it either way.
     */
    public static void report(String key, int code, int ttlSeconds, String reason) {
        ErrorEvent event = new ErrorEvent(code, reason, new LocalDateTime().plusSeconds(ttlSeconds), 0);
        event.key = key;
        event.uri = key;
        report(event);
    }

    public static void report(ErrorEvent event) {
        FaultManager manager = getInstance();
        synchronized (manager) {
            // A second report under the same key replaces the first, so each key holds at most one
            // fault.
            manager.faults.put(event.key, event);
        }
    }

    /**
     * Removes the errors: the faults that have no expiry.
     */
    public static void clearError() {
        FaultManager manager = getInstance();
        synchronized (manager) {
            // removeExpired skips entries with a null expiry, so this is the only place they are
            // removed.
            manager.faults.values().removeIf(event -> event.expiry == null);
        }
    }

    public static boolean hasFaults() {
        FaultManager manager = getInstance();
        synchronized (manager) {
            manager.removeExpired();
            return !manager.faults.isEmpty();
        }
    }

    public static boolean isFaulty(String uri) {
        FaultManager manager = getInstance();
        synchronized (manager) {
            manager.removeExpired();
            for (ErrorEvent event : manager.faults.values()) {
                // A null uri never matches. Otherwise a fault matches by its uri or by its key.
                if (uri != null && (uri.equals(event.uri) || uri.equals(event.key))) {
                    return true;
                }
            }
            return false;
        }
    }

    public static String describe() {
        FaultManager manager = getInstance();
        StringBuilder builder = new StringBuilder();
        // describe does not purge first, so expired entries that have not been removed yet still
        // appear.
        synchronized (manager) {
            for (ErrorEvent event : manager.faults.values()) {
                builder.append(event.key).append(": ").append(event.code).append(" ").append(event.reason).append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Drops the expired faults and saves the rest, as Player reads them at start.
     */
    public synchronized void updateFaults(Context context) {
        removeExpired();
        // Saved under key "faults" in the FAULTS preferences. apply writes asynchronously.
        context.getSharedPreferences("FAULTS", Context.MODE_PRIVATE).edit().putString("faults", gson.toJson(faults)).apply();
    }

    private void removeExpired() {
        LocalDateTime now = new LocalDateTime();
        // Removal goes through the iterator, because removing from the map inside a for-each would
        // throw ConcurrentModificationException.
        for (Iterator<ErrorEvent> iterator = faults.values().iterator(); iterator.hasNext(); ) {
            ErrorEvent event = iterator.next();
            // isBefore is strict, so an entry whose expiry equals now is kept until a later check.
            if (event.expiry != null && event.expiry.isBefore(now)) {
                iterator.remove();
            }
        }
    }
}
