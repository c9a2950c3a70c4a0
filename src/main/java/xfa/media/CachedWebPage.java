/*
 * Marks the web media ready, then serves it from the local page cache, refreshed every five
 * minutes unless an updateInterval option says otherwise.
 */
package xfa.media;

public final class CachedWebPage extends WebViewMedia {

    @Override public final void markReady() {
        super.markReady();
        loadCachedPage(5);
    }
}
