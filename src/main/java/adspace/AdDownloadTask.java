package adspace;

/**
 * The creative of an ad: 0 tells the exchange none of its media types is supported, 1 downloads
 * it when it was wanted before it was in the library.
 */
public final class AdDownloadTask implements Runnable {
    public final AdspaceExchangeManager manager;
    public final AdspaceItem ad;
    public final int which;

    public AdDownloadTask(AdspaceExchangeManager manager, AdspaceItem ad, int which) {
        this.manager = manager;
        this.ad = ad;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 0: // no supported media file
                AdspaceExchangeManager.reportError(ad.errorUrls, 403);
                break;
            case 1:
                new PrefetchTask(manager.context, ad.mediaUrl, ad.getFileName()).run();
                break;
        }
    }
}
