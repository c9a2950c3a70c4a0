package xfa.media;

import android.app.Activity;

/**
 * Action 0 forwards the preload to the UI thread as MediaTaskRunnable action 1. Any other value
 * stops the media.
 */
public final class MediaUiRunnable implements Runnable
{
    public final int action;
    public final MediaWidget media;

    public MediaUiRunnable(MediaWidget mediaWidget, int i)
    {
        this.action = i;
        this.media = mediaWidget;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        MediaWidget mediaWidget = this.media;
        switch (i) {
            case 0 : {
                Activity activity = mediaWidget.player;
                // With no player there is no UI thread to post to, so the preload request is
                // dropped.
                if (activity != null) {
                    activity.runOnUiThread(new MediaTaskRunnable(mediaWidget, 1));
                    return;
                }
                return;
            }
            default : {
                mediaWidget.stop();
                return;
            }
        }
    }
}
