package schedule;

/**
 * Posted by the CMS cycle when a downloaded update package is ready to install.
 */
public final class UpdateReadyEvent {
    /** Absolute path of the downloaded APK. */
    public final String path;

    public UpdateReadyEvent(String path) {
        this.path = path;
    }
}
