package app.tasks;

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
            case 1: // Layout2: a widget was navigated to, raise the overlays again
                de.greenrobot.event.EventBus.getDefault().post(new app.schedule.MediaSwitchedEvent());
                break;
            case 8: // AdspaceExchangeManager: turned on, prefetch the creatives
                ((adspace.AdspaceExchangeManager) target).prefetch();
                break;
            case 9: { // SocketSender: the display's reply line
                sony.SocketSender sender = (sony.SocketSender) target;
                try {
                    String reply = new java.io.BufferedReader(new java.io.InputStreamReader(sender.socket.getInputStream())).readLine();
                    sender.message = reply == null ? "no reply" : reply;
                    sender.success = reply != null;
                } catch (Exception e) {
                    sender.message = e.getMessage();
                }
                break;
            }
            case 10: // PackagedHtmlMedia: extracted, run the start that waited (a failed start expires it)
                new xfa.media.MediaTaskRunnable((xfa.media.MediaWidget) target, 0).run();
                break;
            case 11: { // AdMedia: fetch an ad for the partner and this size, build its widget, preload it
                xfa.media.AdMedia ad = (xfa.media.AdMedia) target;
                try {
                    xfa.media.MediaWidget widget = xfa.media.MediaWidget.createAxeWidget(ad.player, ad.sceneView, ad.region,
                            ad.player.displayManager.getAdspaceManager().getAd(ad.partnerId, ad.width, ad.height, true));
                    widget.markReady();
                    if (widget.isReady()) {
                        ad.adMedia = widget;
                        ad.player.runOnUiThread(new xfa.media.MediaTaskRunnable(widget, 1));
                    }
                } catch (Exception e) {
                    logging.Log2.tag("XFA:SSP").error("prepare: %s, e = %s", ad.describe(), e.getMessage());
                }
                ad.preparing = false;
                // A start that came while preparing waited for this
                if (ad.started)
                    ad.player.runOnUiThread(new xfa.media.MediaTaskRunnable(ad, 0));
                break;
            }
            case 13: // Player: a touched action, handed on to be run
                de.greenrobot.event.EventBus.getDefault().post(new app.schedule.ItemRef((app.dataconnector.Action) target));
                break;
            case 15: // CmsConnectActivity: registered, the licence is given by the CMS: home
                ((uk.org.galrivio.wizard.CmsConnectActivity) target).finish();
                break;
            case 16: { // CmsConnectCodeActivity: paired, on as the connect form goes on success
                uk.org.galrivio.wizard.CmsConnectCodeActivity codeActivity = (uk.org.galrivio.wizard.CmsConnectCodeActivity) target;
                if (!app.settings.Configuration.licenceProvidedByCms)
                    codeActivity.startActivity(new android.content.Intent(codeActivity, uk.org.galrivio.wizard.LicenceCheckActivity.class));
                codeActivity.finish();
                break;
            }
        }
    }
}
