/*
 * Performs one media action chosen by the action code: 0 starts the media with no offset, 1 asks
 * it to preload, and any other value stops it. A failed start is reported or logged, and then the
 * widget's durationRunnable is posted 500 ms later, so the normal expiry path still moves playback
 * on.
 */
package xfa.media;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import app.util.ActionLogFormatter;
import app.log.LogEntry;
import timber.log.Timber;
import app.settings.ErrorReporter;

public final class MediaTaskRunnable implements Runnable {

    public final int action;

    public final MediaWidget media ;

    public MediaTaskRunnable(MediaWidget media, int action) {
        this.action = action;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                String logTag = media.logTag;
                Timber.tag(logTag).d("startWithDelay: %s, current tick: %s", media.describe(), SystemClock.uptimeMillis());
                try {
                    media.start(0);
                    return;
                } catch (NullPointerException unused) {
                    Log.e(logTag, "startWithDelay: NPE");
                    return;
                } catch (Exception e) {
                    // The player supplies the Context needed to build a reported LogEntry; without
                    // a player the error only goes to logcat.
                    if (media.player != null) {
                        LogEntry logEntry = new LogEntry(media.player.getApplicationContext(), 2, logTag, ActionLogFormatter.format(e, new StringBuilder("startWithDelay: Exception starting media: ")));
                        ErrorReporter.report(logEntry, true);
                    } else {
                        Log.e(logTag, "startWithDelay: Player unavailable: " + e.getMessage());
                    }
                    // Posting the expiry runnable after a failed start lets
                    // DurationElapsedRunnable advance the parent or notify the region. When the
                    // runnable or the handler is null, nothing is scheduled.
                    DurationElapsedRunnable durationElapsedRunnable = media.durationRunnable;
                    if (durationElapsedRunnable != null) {
                        Handler handler = media.handler;
                        if (handler != null) {
                            handler.postDelayed(durationElapsedRunnable, 500);
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 1:
                media.requestPreload();
                return;
            default:
                media.stop();
                return;
        }
    }
}
