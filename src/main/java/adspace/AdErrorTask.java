package adspace;

/**
 * Tells the exchange an ad could not be shown: calls its VAST Error URLs with the code for the
 * reason (0 outside its geo-fence, 1 wrong size for the region, 2 creative in a fault state).
 */
public final class AdErrorTask implements Runnable {
    public final AdspaceExchangeManager manager;
    public final AdspaceItem ad;
    public final int which;

    public AdErrorTask(AdspaceExchangeManager manager, AdspaceItem ad, int which) {
        this.manager = manager;
        this.ad = ad;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 0: // conditional ad rejected
                AdspaceExchangeManager.reportError(ad.errorUrls, 408);
                break;
            case 1: // expected a different size
                AdspaceExchangeManager.reportError(ad.errorUrls, 203);
                break;
            case 2: // problem displaying the media file
                AdspaceExchangeManager.reportError(ad.errorUrls, 405);
                break;
        }
    }
}
