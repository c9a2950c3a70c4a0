package routing;

import app.core.Layout;
import app.core.LayoutRegion;
import logging.Log2;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import xfa.media.VideoMedia;

/**
 * Delayed or posted work for several owners: the int picks the body.
 */
public final class DelayedRunnable2 implements Runnable {
    public final Object target;
    public final int which;

    public DelayedRunnable2(Object target, int which) {
        this.target = target;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 12: { // VideoMedia: the started check, forced expiry when playback has not begun
                VideoMedia media = (VideoMedia) target;
                if (!media.videoStarted && !media.expiredWithoutDelay && media.player != null) {
                    Log2.tag("XFA:VideoMedia").write("StartedCheck. We should have started by now, force expiring.");
                    media.player.runOnUiThread(media.durationRunnable);
                }
                break;
            }
            case 15: { // Layout: destroy, on the UI thread
                Layout layout = (Layout) target;
                synchronized (layout.lock) {
                    if (layout.destroyed)
                        break;
                }
                for (LayoutRegion region : layout.regions) {
                    try {
                        region.destroy();
                    } catch (Exception e) {
                        Log2.tag("XFA:Layout").info("destroy: %s, e: %s", layout.describe(), e.getMessage());
                    }
                }
                if (layout.drawer != null)
                    layout.drawer.destroy();
                synchronized (layout.lock) {
                    layout.stopping = false;
                    layout.destroyed = true;
                }
                break;
            }
            case 16: { // CmsConnectCodeActivity: ask for a new code
                CmsConnectCodeActivity codeActivity = (CmsConnectCodeActivity) target;
                codeActivity.generateTask = codeActivity.new GenerateCodeTask(codeActivity.getApplicationContext());
                codeActivity.generateTask.execute((Void) null);
                break;
            }
            case 17: // LicenceCheckActivity: home
                ((LicenceCheckActivity) target).finish();
                break;
        }
    }
}
