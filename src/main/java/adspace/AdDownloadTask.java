package adspace;

/**
 * Downloads the creative of an ad that was wanted before it was in the library.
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
        new PrefetchTask(manager.context, ad.mediaUrl, ad.getFileName()).run();
    }
}
