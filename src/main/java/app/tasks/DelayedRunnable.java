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
            case 1: // Layout2
                break;
            case 8: // AdspaceExchangeManager
                break;
            case 9: // SocketSender
                break;
            case 10: // PackagedHtmlMedia
                break;
            case 11: // AdMedia
                break;
            case 13: // Player: touch action
                break;
            case 15: // CmsConnectActivity
                break;
            case 16: // CmsConnectCodeActivity
                break;
        }
    }
}
