/*
 * Plays a media item's stored audio file through a MediaPlayer and has no view of its own.
 * markReady must run first, because it checks the stored file and sets sourceUri, which start
 * hands to MediaPlayer.create. With no duration set, start attaches the prepared and completion
 * listeners so the player's own events drive timing. With a duration, start defers to the base
 * timing. stop stops, resets and releases the player and nulls it before the base stop runs.
 */
package xfa.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.base.Strings;

import java.io.File;

import app.core.FileManager;

import timber.log.Timber;

public final class AudioMedia extends MediaWidget {

    public Uri sourceUri = null;
    public MediaPlayer mediaPlayer = null;

    @Override
    public final void start(int startPosition) {
        Timber.tag("XFA:Audio").i("start: Audio %s start on position %s", describe(), 0);

        // A looping child with no region of its own takes its parent's duration, so it plays for
        // the parent's whole span.
        if (region == null && parentMedia != null && params.getIntOption(0, "loop") == 1) {
            this.durationSeconds = parentMedia.durationSeconds;
        }

        mediaPlayer = MediaPlayer.create(player.getApplicationContext(), sourceUri);
        // A file that cannot be prepared gives no player: an error, reported and expired as the
        // error listener does for one found while playing.
        if (mediaPlayer == null) {
            resetState();
            ensureHandler();
            new AudioErrorListener(this).onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return;
        }

        this.mediaPlayer.setOnErrorListener(new AudioErrorListener(this));

        // A zero duration means the clip itself decides the timing: the listeners attached here
        // let the completion listener post durationRunnable when playback ends.
        if (durationSeconds == 0) {
            this.mediaPlayer.setOnPreparedListener(new AudioPreparedListener(this));
            this.mediaPlayer.setOnCompletionListener(new AudioCompletionListener(this));
            startNextChild();
            resetState();
        } else {
            super.start(0);
        }

        ensureHandler();

        // Looping is set only when there is a fixed duration; with zero duration the completion
        // event must still arrive, and a looping MediaPlayer does not raise it.
        if (durationSeconds > 0 && params.getOptionOrDefault("loop", "0").equals("1"))
            mediaPlayer.setLooping(true);

        String mediaNodeVolume= params.options.get("volume");
        float volume = 1.0f; // MediaPlayer defaults to 1.0f

        // The volume option is read as a float, e.g. "0.5" gives half gain on both channels; a
        // missing, empty or unparseable value leaves 1.0.
        if (!Strings.isNullOrEmpty(mediaNodeVolume)) {
            try {
                volume = Float.parseFloat(mediaNodeVolume);
            } catch (NumberFormatException e) {
                volume = 1.0f;
            }
        }

        mediaPlayer.setVolume(volume, volume);

        Timber.tag("XFA:Audio").i("start: Audio %s started", describe());

        this.mediaPlayer.start();
    }

    @Override
    public final void stop() {
        Timber.tag("XFA:Audio").i("stop: Audio %s stop", describe());
        try {
            // The null check skips player teardown when start never built a player or stop already
            // ran. Any exception here is logged, and the base stop still runs.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();

                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            // ignore in this case.
            Timber.tag("XFA:Audio").i("stop: %s. Error stopping audio, e = %s", describe(), e.getMessage());
        }

        super.stop();
    }

    @Override
    public final boolean isSourceAvailable() {
        // Audio has no fault-list check of its own; availability is only the ready flag that
        // markReady settles.
        return isReady();
    };

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final boolean hasContent() {
        return false;
    }

    @Override
    public final void markReady() {
        this.ready = true;

        String uri = params.getOption("uri");
        File file = FileManager.getStoredFile(player, uri);

        // Cannot start audio, file missing so better just move on
        if (!FileManager.getInstance(player).isResourceValid(player, uri) || !file.exists() || !file.isFile()) {
            setReady(false);
        } else {
            this.sourceUri = Uri.fromFile(file);
            setReady(true);
        }
    }

}
