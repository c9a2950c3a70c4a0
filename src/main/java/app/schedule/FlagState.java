/*
 * Fixed memoryCritical flag: the int constructor sets it true, the no-argument one false.
 */
package app.schedule;

public final class FlagState {
    public final boolean memoryCritical;

    public FlagState() {
        this.memoryCritical = false;
    }

    public FlagState(int unused) {
        this.memoryCritical = true;
    }
}
