/*
 * Runnable queued for a widget: action 0 hops onto the player's UI thread to run MediaTaskRunnable
 * action 1 (requestPreload) and does nothing without a player; any other action stops the widget
 * directly.
 */
package xfa.media;

public final class MediaUiRunnable implements Runnable
{
    public final int action;
    public final MediaWidget media;

    public MediaUiRunnable(MediaWidget media, int action)
    {
        this.action = action;
        this.media = media;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 : {
                if (media.player != null) {
                    media.player.runOnUiThread(new MediaTaskRunnable(media, 1));
                    return;
                }
                return;
            }
            default : {
                media.stop();
                return;
            }
        }
    }
}
