/*
 * Shows a cached page through the web view, loaded with 5, optionally forcing pre-navigation
 * first; it counts as available only once ready.
 */
package xfa.media;

public final class TransparentWidget extends WebViewMedia {
    public final boolean forcePreNavigate;

    public TransparentWidget(){forcePreNavigate = false;}

    public TransparentWidget(boolean forcePreNavigate) {
        this.forcePreNavigate = forcePreNavigate;
    }

    @Override
    public final boolean isSourceAvailable() {
        return isReady() && super.isSourceAvailable();
    }

    @Override
    public final void markReady() {
        super.markReady();

        if (forcePreNavigate) {
            params.setOption("isPreNavigate", "1");
        }

        // Transparent only when the transparency option reads as 1.
        super.transparent = (params.getIntOption(1, "transparency") == 1);

        loadCachedPage(5);
    }
}
