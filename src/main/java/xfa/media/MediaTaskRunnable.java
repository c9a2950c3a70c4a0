package xfa.media;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.util.ActionLogFormatter;
import app.log.LogEntry;
import logging.Log2;
import app.settings.ErrorReporter;

/**
 * Action 0 starts the media now, action 1 requests a preload, and any other value stops it.
 */
public final class MediaTaskRunnable implements Runnable {

    public final int action;

    public final MediaWidget media ;

    public MediaTaskRunnable(MediaWidget media2, int i) {
        this.action = i;
        this.media = media2;
    }

    @Override
    // java.lang.Runnable
    public final void run() {
        int action2 = this.action;
        MediaWidget media2 = this.media;
        switch (action2) {
            case 0:
                String str = media2.logTag;
                Log2.tag(str).debug("startWithDelay: %s, current tick: %s", (Object) media2.describe(), (Object) Long.valueOf(SystemClock.uptimeMillis()));
                try {
                    media2.start(0);
                    return;
                } catch (NullPointerException unused) {
                    Log.e(str, "startWithDelay: NPE");
                    return;
                } catch (Exception e) {
                    if (media2.player != null) {
                        LogEntry logEntry = new LogEntry(media2.player.getApplicationContext(), 2, str, ActionLogFormatter.format(e, new StringBuilder("startWithDelay: Exception starting media: ")));
                        ErrorReporter.report(logEntry, true);
                    } else {
                        Log.e(str, "startWithDelay: Player unavailable: " + e.getMessage());
                    }
                    // After a failed start, the duration runnable is posted 500 ms later so the
                    // expiry check still runs. Without it the item would stay on screen. With no
                    // handler, nothing is scheduled.
                    DurationElapsedRunnable durationElapsedRunnable = media2.durationRunnable;
                    if (durationElapsedRunnable != null) {
                        Handler handler = media2.handler;
                        if (handler != null) {
                            handler.postDelayed(durationElapsedRunnable, 500);
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 1:
                media2.requestPreload();
                return;
            default:
                media2.stop();
                return;
        }
    }
}
