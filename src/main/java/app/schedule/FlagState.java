package app.schedule;

/**
 * The no-argument form gives false, and any int argument gives true.
 */
public final class FlagState {
    public final boolean flag;

    public FlagState() {
        this.flag = false;
    }

    public FlagState(int unused) {
        this.flag = true;
    }
}
