/*
 * Runs when a media widget's expiry may be due and decides whether to expire it. Under the
 * widget's durationLock it checks durationElapsed and expireUptime. A sync follower first gets one
 * extra 3000 ms grace, by reposting the widget's own durationRunnable, and the next run forces
 * expiry. Expiry then moves a parent on to its next child, tells the region, or stops the widget.
 * Any exception falls back to removing the widget's view from the scene and posting a DelayedStart
 * event.
 */
package xfa.media;

import android.os.SystemClock;
import android.view.View;

import app.schedule.DelayedStart;
import timber.log.Timber;
import de.greenrobot.event.EventBus;


public final class DurationElapsedRunnable implements Runnable
{
    public final MediaWidget media;

    public DurationElapsedRunnable(MediaWidget media)
    {
        this.media = media;
    }

   @Override
    public final void run() {
        try {
            // Holding durationLock serialises this check with other runs of the same runnable, so
            // the first run to set durationElapsed wins and later runs fall through to the race
            // branch.
            synchronized (this.media.durationLock) {
                Timber.tag(this.media.logTag).d("durationElapsed: %s. durationElapsed in lock at %s. ExpireWithoutDelay: %s", this.media.describe(), SystemClock.uptimeMillis(), this.media.expiredWithoutDelay);
                if (!this.media.durationElapsed) {
                    // expireUptime is set only by expireAt. While it is still 0, this test is
                    // always true, so a run posted by start or setDuration expires as soon as it
                    // fires.
                    if (SystemClock.uptimeMillis() >= this.media.expireUptime) {
                        if (this.media.syncFollower) {
                            // expiring is a one-shot flag: the first pass sets it and reposts. The
                            // repost, or a run scheduled by expireAt (which sets the flag
                            // beforehand), goes straight to forced expiry. start clears it again
                            // through resetState.
                            if (!this.media.expiring) {
                                Timber.tag(this.media.logTag).d("durationElapsed: %s, delaying expiry by %s", this.media.describe(), 3000L);
                                this.media.expiring = true;
                                this.media.handler.postDelayed(this.media.durationRunnable, 3000);
                                return;
                            }
                            Timber.tag(this.media.logTag).d("durationElapsed: %s, force expiry", this.media.describe());
                        } else {
                            Timber.tag(this.media.logTag).d("durationElapsed: not a sync follower, expire normally.");
                        }
                        // Both flags are set before anyone is notified, so a later run of this
                        // runnable sees durationElapsed and skips.
                        this.media.durationElapsed = true;
                        this.media.expiredWithoutDelay = true;
                        // A child item hands control back to its parent, which stops it and starts
                        // the next child. Top-level media notify their region instead.
                        if (this.media.parentMedia != null) {
                            MediaWidget.advanceChild(this.media.parentMedia);
                        } else if (this.media.region != null) {
                            this.media.region.mediaExpired();
                        } else {
                            Timber.tag(this.media.logTag).w("durationElapsed: %s. region is null?", this.media.describe());
                            this.media.stop();
                        }
                        return;
                    }
                }
                // Reached both when expiry already happened and when the run fired before
                // expireUptime.
                Timber.tag(this.media.logTag).d("durationElapsed: %s. Race case, skipping this call. mDurationElapsedCalled: %s", this.media.describe(), this.media.durationElapsed);
                return;
            }
        } catch (Exception e) {
            Timber.tag(this.media.logTag).e("durationElapsed: %s. Exception expiring, e: %s", this.media.describe(), e.getMessage());
            try {
                // Recovery tags the view the same way removeViewFromScene does and removes it from
                // the scene container, then posts DelayedStart on the default EventBus.
                if (this.media.region != null && this.media.sceneView != null && this.media.getView() != null) {
                    Timber.tag("Scene").d("durationElapsed: removing view on NPE.");
                    String viewTag = this.media.getViewTag();
                    View view = this.media.getView();
                    view.setTag(viewTag);
                    this.media.sceneView.container.removeView(view);
                }
                EventBus.getDefault().post(new DelayedStart());
            } catch (Exception e2) {
                Timber.tag(this.media.logTag).e("durationElapsed: %s. Unable to recover, this is likely an application hang. E = %s", this.media.describe(), e2.getMessage());
            }
        } 
    }
}
