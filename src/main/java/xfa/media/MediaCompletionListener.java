/*
 * Handles the end of video playback. With a positive duration and loop set to "1", it restarts
 * from the beginning, muting first when mute is "1". With a zero duration, it runs the media's
 * durationRunnable on the UI thread. Other durations do nothing, and any exception is reported
 * rather than thrown.
 */
package xfa.media;

import android.media.MediaPlayer;

import app.log.LogEntry;
import app.util.ActionLogFormatter;
import app.settings.ErrorReporter;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener
{
	public final VideoMedia media;
	
	public MediaCompletionListener(final VideoMedia media)
    {
		this.media = media;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp) {
		try {
			if (media.durationSeconds > 0 && media.params.getOptionOrDefault("loop", "0").equals("1")) {
				if (!mp.isPlaying()) {
					if (media.params.getOptionOrDefault("mute", "0").equals("1")) {
						mp.setVolume(0.0f, 0.0f);
					}
					mp.start();
				}
				mp.seekTo(0);
			}
			else if (media.durationSeconds == 0) {
				media.player.runOnUiThread(media.durationRunnable);
			}
		} catch (Exception e) {
			ErrorReporter.report(new LogEntry(media.player.getApplicationContext(), 2, "XFA:VideoMedia", ActionLogFormatter.format(e, new StringBuilder("Exception in onCompletion: "))), true);
		}
	}
}
