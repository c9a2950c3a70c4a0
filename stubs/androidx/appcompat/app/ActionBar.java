package androidx.appcompat.app;

/**
 * Stand-in for androidx.appcompat's ActionBar: the appcompat AARs cannot be used in this build
 * (see AppCompatActivity). Only the members Player calls, each handed on to the framework action
 * bar.
 */
public class ActionBar {
    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public boolean isShowing() {
        return actionBar.isShowing();
    }

    public void show() {
        actionBar.show();
    }

    public void hide() {
        actionBar.hide();
    }

    public void setIcon(int resId) {
        actionBar.setIcon(resId);
    }

    public void setDisplayOptions(int options, int mask) {
        actionBar.setDisplayOptions(options, mask);
    }
}
