package routing;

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
                xfa.media.VideoMedia media = (xfa.media.VideoMedia) target;
                if (!media.videoStarted && !media.expiredWithoutDelay && media.player != null) {
                    logging.Log2.tag("XFA:VideoMedia").write("StartedCheck. We should have started by now, force expiring.");
                    media.player.runOnUiThread(media.durationRunnable);
                }
                break;
            }
            case 15: { // Layout2: destroy, on the UI thread
                app.core.Layout2 layout = (app.core.Layout2) target;
                synchronized (layout.lock) {
                    if (layout.destroyed)
                        break;
                }
                for (app.core.Region2 region : layout.regions) {
                    try {
                        region.destroy();
                    } catch (Exception e) {
                        logging.Log2.tag("XFA:Layout").info("destroy: %s, e: %s", layout.describe(), e.getMessage());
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
                uk.org.galrivio.wizard.CmsConnectCodeActivity codeActivity = (uk.org.galrivio.wizard.CmsConnectCodeActivity) target;
                codeActivity.generateTask = codeActivity.new GenerateCodeTask(codeActivity.getApplicationContext());
                codeActivity.generateTask.execute((Void) null);
                break;
            }
            case 17: // LicenceCheckActivity: home
                ((uk.org.galrivio.wizard.LicenceCheckActivity) target).finish();
                break;
        }
    }
}
