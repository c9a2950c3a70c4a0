package app.schedule;

/**
 * Unlike FlagHolder, restartRequired is mutable after construction.
 */
public final class Toggle {
    public boolean restartRequired;

    public Toggle() {
        this.restartRequired = false;
    }

    public Toggle(int unused) {
        this.restartRequired = true;
    }
}
