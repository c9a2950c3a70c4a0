/*
 * Handles playback errors for an AudioMedia owner. onError turns the MediaPlayer what and extra
 * codes into readable text and logs them with the owner's description and source URI. It reports a
 * fault for the source unless the media server died or blacklisting is off, then schedules the
 * owner's durationRunnable so the item ends. Exceptions go to ErrorReporter instead of escaping.
 */
package xfa.media;

import android.media.MediaPlayer;

import app.settings.Configuration;
import app.util.ActionLogFormatter;
import timber.log.Timber;
import app.log.LogEntry;
import app.settings.ErrorReporter;
import log.FaultManager;

public final class AudioErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioMedia owner;

    public AudioErrorListener(AudioMedia owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        try {
            String whatStr;
            // Only MEDIA_ERROR_SERVER_DIED gets its own text; every other what value, including
            // unrecognised codes, reads as Unknown Error.
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                whatStr = "Unknown Error";
            } else {
                whatStr = "Media Server Died";
            }

            String extraStr;
            // Known extra codes map to fixed text; any other value keeps its number, so extra 42
            // gives Device Dependent Error Code 42.
            if (extra != MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
                if (extra != MediaPlayer.MEDIA_ERROR_MALFORMED) {
                    if (extra != MediaPlayer.MEDIA_ERROR_IO) {
                        if (extra != MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
                            if (extra != MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
                                extraStr = "Device Dependent Error Code " + extra;
                            } else {
                                extraStr = "Not valid for progressive playback";
                            }
                        } else {
                            extraStr = "Timed out preparing";
                        }
                    } else {
                        extraStr = "I/O Error";
                    }
                } else {
                    extraStr = "Malformed Video";
                }
            } else {
                extraStr = "Unsupported Codec or Container";
            }

            Timber.tag("XFA:Audio").d("mOnErrorListener: %s", this.owner.describe());
            Timber.tag("XFA:Audio").e("Cannot play audio. Uri=%s. What=%s. Extra=%s", (this.owner.sourceUri).toString(), whatStr, extraStr);
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && Configuration.blacklistVideo) {
                FaultManager.report((this.owner.sourceUri).toString(), 2001, 300, "Unsupported Audio. Error: " + whatStr + ", Detail: " + extraStr + '.');
            }

            // Posts the owner's durationRunnable one second later, ending the item whether or not
            // a fault was reported.
            this.owner.handler.postDelayed(this.owner.durationRunnable, 1000L);
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(this.owner.player.getApplicationContext(), 2, "XFA:Audio", ActionLogFormatter.format(e, (new StringBuilder("Exception in onError: ")))), true);
        }

        // Returning true tells MediaPlayer the error was handled, so its OnCompletionListener is
        // not called for this error.
        return true;
    }
}
