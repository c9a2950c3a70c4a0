package xfa.media;

public final class TransparentWidget extends WebViewMedia {
    public final boolean preNavigate2;

    public TransparentWidget(){preNavigate2 = false;}

    public TransparentWidget(boolean preNavigate2) {
        this.preNavigate2 = preNavigate2;
    }

    @Override
    public final boolean isSourceAvailable() {
        return isReady() && super.isSourceAvailable();
    }

    @Override
    public final void markReady() {
        super.markReady();

        if (preNavigate2) {
            params.setOption("isPreNavigate", "1");
        }

        super.transparent = (params.getIntOption(1, "transparency") == 1);

        loadCachedPage(5);
    }
}
