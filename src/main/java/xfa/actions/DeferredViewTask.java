package xfa.actions;

import android.view.View;

import xfa.media.MediaWidget;
import xfa.media.VideoMedia;
import xfa.media.ExoVideoMedia;

/**
 * A video start deferred to the resume time, carrying the view to start: kind 14 for ExoVideoMedia,
 * kind 15 for VideoMedia.
 */
public final class DeferredViewTask implements Runnable {
    public final MediaWidget media;
    public final int kind;
    public final View view;

    public DeferredViewTask(MediaWidget media, int kind, View view) {
        this.media = media;
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 14:
                ((ExoVideoMedia) this.media).startVideoView(this.view);
                break;
            default:
                ((VideoMedia) this.media).startVideo(this.view);
                break;
        }
    }
}
