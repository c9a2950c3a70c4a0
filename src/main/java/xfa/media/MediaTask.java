package xfa.media;

import timber.log.Timber;

public final class MediaTask implements Runnable {
   public final int kind;
   public final ExoVideoMedia media;

   public MediaTask(ExoVideoMedia media, int kind) {
      this.kind = kind;
      this.media = media;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      // Kind 0 is a start check. If playback has not started, has not already expired and the
      // player exists, expiry is forced on the UI thread. Any other kind creates the view.
      case 0:
         if(!this.media.videoStarted && !this.media.expiredWithoutDelay && this.media.player != null) {
            Timber.tag("XFA:ExoVideoMedia").i("StartedCheck: %s. We should have started by now, force expiring.", this.media.describe());
            this.media.player.runOnUiThread(this.media.durationRunnable);
         }
         return;
      // Kind 11 is a playing check: expiry is forced on the UI thread if the widget has not
      // already expired and has a player.
      case 11:
         if(!this.media.expiredWithoutDelay && this.media.player != null) {
            Timber.tag("XFA:ExoVideoMedia").i("PlayingCheck: %s. We should have expired by now, force expiring.", this.media.describe());
            this.media.player.runOnUiThread(this.media.durationRunnable);
         }
         return;
      default:
         this.media.createView();
         return;
      }
   }
}
