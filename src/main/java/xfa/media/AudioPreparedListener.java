/*
 * Once the player is prepared, stores on the media the current uptime and that uptime plus the
 * clip's duration in milliseconds, marking when playback begins and should end.
 */
package xfa.media;

import android.media.MediaPlayer;
import android.os.SystemClock;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener
{
    public final AudioMedia media;

    public AudioPreparedListener(AudioMedia media)
    {
        this.media = media;
    }

    @Override public void onPrepared(MediaPlayer player)
    {
        long startUptime = SystemClock.uptimeMillis();
        long endUptime = player.getDuration() + startUptime;
        media.startUptime = startUptime;
        media.endUptime = endUptime;
    }
}
