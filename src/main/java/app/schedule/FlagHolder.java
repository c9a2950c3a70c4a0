/*
 * Carries one fixed flag: true from the int constructor, false from the no-argument one.
 */
package app.schedule;

public final class FlagHolder {
    public final boolean flag;

    public FlagHolder(int unused) {
        this.flag = true;
    }

    public FlagHolder() {
        this.flag = false;
    }
}
