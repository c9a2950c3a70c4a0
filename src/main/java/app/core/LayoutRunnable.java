package app.core;

import timber.log.Timber;

/**
 * LayoutManager work posted to a Handler: 0 brings the current Layout to the front, any other
 * value raises the started Layout and the overlays once the old Layout's transition has ended.
 */
public final class LayoutRunnable implements Runnable {
    public final int action;
    public final LayoutManager manager;

    public LayoutRunnable(LayoutManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                manager.bringToFront();
                break;
            default:
                try {
                    manager.currentLayout.bringRegionsToFront();
                    manager.bringOverlaysBackOnTop();
                    manager.layoutHost.container.requestLayout();
                } catch (Exception e) {
                    // carry on
                    Timber.tag("XFA:LayoutManager").e("startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
                }
        }
    }
}
