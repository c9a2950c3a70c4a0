package app.core;

/**
 * LayoutManager work posted to a Handler: 0 runs the queued retry of startNextLayout, any other
 * value prepares the next Layout.
 */
public final class LayoutTaskRunnable implements Runnable {
    public final int action;
    public final LayoutManager manager;

    public LayoutTaskRunnable(LayoutManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // the retry is no longer queued once it runs
                manager.retryQueued = false;
                manager.startNextLayout();
                break;
            default:
                manager.setNextLayout();
        }
    }
}
