package routing;

/**
 * Delayed or posted work for several owners: the int picks the body.
 */
public final class DelayedRunnable2 implements Runnable {
    public final Object target;
    public final int which;

    public DelayedRunnable2(Object target, int which) {
        this.target = target;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 12: // VideoMedia
                break;
            case 15: // Layout2
                break;
            case 16: // CmsConnectCodeActivity
                break;
            case 17: // LicenceCheckActivity
                break;
        }
    }
}
