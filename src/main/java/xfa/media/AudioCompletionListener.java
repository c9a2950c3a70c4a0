/*
 * Handles the end of audio playback by posting the owning media's durationRunnable to the UI
 * thread, where the end of the clip is handled. An exception while posting is logged as a warning
 * and not rethrown.
 */
package xfa.media;

import android.media.MediaPlayer;

import timber.log.Timber;

public final class AudioCompletionListener implements MediaPlayer.OnCompletionListener
{
    public final AudioMedia media;

    public AudioCompletionListener(AudioMedia media)
    {
        this.media = media;
    }

    @Override public void onCompletion(MediaPlayer mp)
    {
        Timber.tag("XFA:Audio").i("onCompletionListener: %s, end detected.", media.describe());

        try {
            // tell the UI we are done
            media.player.runOnUiThread(media.durationRunnable);

        } catch (Exception e) {
            Timber.tag("XFA:Audio").w("onCompletionListener: %s, Exception in onCompletion: %s", media.describe(), e.getMessage());
        }
    }
}
