package app.tasks;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import adspace.AdspaceExchangeManager;
import app.core.Layout;
import app.core.LayoutRegion;
import app.dataconnector.Action;
import app.schedule.ItemRef;
import app.schedule.MediaSwitchedEvent;
import app.settings.Configuration;
import de.greenrobot.event.EventBus;
import timber.log.Timber;
import sony.SocketSender;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import xfa.media.AdMedia;
import xfa.media.MediaTaskRunnable;
import xfa.media.MediaWidget;
import xfa.media.VideoMedia;

/**
 * Delayed or posted work for several owners: the int picks the body.
 */
public final class DelayedRunnable implements Runnable {
    public final Object target;
    public final int which;

    public DelayedRunnable(int which) {
        this(null, which);
    }

    public DelayedRunnable(Object target, int which) {
        this.target = target;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 1: // Layout: a widget was navigated to, raise the overlays again
                EventBus.getDefault().post(new MediaSwitchedEvent());
                break;
            case 8: // AdspaceExchangeManager: turned on, prefetch the creatives
                ((AdspaceExchangeManager) target).prefetch();
                break;
            case 9: { // SocketSender: the display's reply line
                SocketSender sender = (SocketSender) target;
                try {
                    String reply = new BufferedReader(new InputStreamReader(sender.socket.getInputStream())).readLine();
                    sender.message = reply == null ? "no reply" : reply;
                    sender.success = reply != null;
                } catch (Exception e) {
                    sender.message = e.getMessage();
                }
                break;
            }
            case 10: // PackagedHtmlMedia: extracted, run the start that waited (a failed start expires it)
                new MediaTaskRunnable((MediaWidget) target, 0).run();
                break;
            case 11: { // AdMedia: fetch an ad for the partner and this size, build its widget, preload it
                AdMedia ad = (AdMedia) target;
                try {
                    MediaWidget widget = MediaWidget.createAxeWidget(ad.player, ad.sceneView, ad.region,
                            ad.player.displayManager.getAdspaceManager().getAd(ad.partnerId, ad.width, ad.height, true));
                    widget.markReady();
                    if (widget.isReady()) {
                        ad.adWidget = widget;
                        ad.player.runOnUiThread(new MediaTaskRunnable(widget, 1));
                    }
                } catch (Exception e) {
                    Timber.tag("XFA:SSP").e("prepare: %s, e = %s", ad.describe(), e.getMessage());
                }
                ad.preparing = false;
                // A start that came while preparing waited for this
                if (ad.started)
                    ad.player.runOnUiThread(new MediaTaskRunnable(ad, 0));
                break;
            }
            case 12: { // VideoMedia: the started check, forced expiry when playback has not begun
                VideoMedia media = (VideoMedia) target;
                if (!media.videoStarted && !media.expiredWithoutDelay && media.player != null) {
                    Timber.tag("XFA:VideoMedia").w("StartedCheck. We should have started by now, force expiring.");
                    media.player.runOnUiThread(media.durationRunnable);
                }
                break;
            }
            case 13: // Player: a touched action, handed on to be run
                EventBus.getDefault().post(new ItemRef((Action) target));
                break;
            case 14: { // Layout: destroy, on the UI thread
                Layout layout = (Layout) target;
                synchronized (layout.lock) {
                    if (layout.destroyed)
                        break;
                }
                for (LayoutRegion region : layout.regions) {
                    try {
                        region.destroy();
                    } catch (Exception e) {
                        Timber.tag("XFA:Layout").i("destroy: %s, e: %s", layout.describe(), e.getMessage());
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
            case 15: // CmsConnectActivity: registered, the licence is given by the CMS: home
                ((CmsConnectActivity) target).finish();
                break;
            case 16: { // CmsConnectCodeActivity: paired, on as the connect form goes on success
                CmsConnectCodeActivity codeActivity = (CmsConnectCodeActivity) target;
                if (!Configuration.licenceProvidedByCms)
                    codeActivity.startActivity(new Intent(codeActivity, LicenceCheckActivity.class));
                codeActivity.finish();
                break;
            }
            case 17: // LicenceCheckActivity: home
                ((LicenceCheckActivity) target).finish();
                break;
            case 18: { // CmsConnectCodeActivity: ask for a new code
                CmsConnectCodeActivity codeActivity = (CmsConnectCodeActivity) target;
                codeActivity.generateTask = codeActivity.new GenerateCodeTask(codeActivity.getApplicationContext());
                codeActivity.generateTask.execute((Void) null);
                break;
            }
        }
    }
}
