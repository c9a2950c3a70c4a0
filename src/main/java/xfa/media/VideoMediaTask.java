/*
 * A Runnable bound to one VideoMedia whose kind picks the action. Kind 0 forces expiry by posting
 * durationRunnable to the UI thread, unless the media has already expired or has no player; any
 * other kind calls createView.
 */
package xfa.media;

import timber.log.Timber;

public final class VideoMediaTask implements Runnable
{
	public final int kind;
	public final VideoMedia target;
	
	public VideoMediaTask(final VideoMedia media, final int kind) {
		this.kind = kind;
		this.target = media;
	}
	
	@Override
	public final void run() {
		switch (this.kind) {
		case 0:
			if (!this.target.expiredWithoutDelay && this.target.player != null) {
				Timber.tag("XFA:VideoMedia").w("PlayingCheck. We should have expired by now, force expiring.");
				this.target.player.runOnUiThread(this.target.durationRunnable);
			}
			break;
		default:
			this.target.createView();
			break;
		}
	}
}
