package app.schedule;

/**
 * Unlike FlagHolder, enabled is mutable after construction.
 */
public final class Toggle {
    public boolean enabled;

    public Toggle() {
        this.enabled = false;
    }

    public Toggle(int unused) {
        this.enabled = true;
    }
}
