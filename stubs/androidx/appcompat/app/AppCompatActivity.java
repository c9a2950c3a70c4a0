package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity: the appcompat AARs cannot be used in this
 * build (Maven cannot resolve their dependency ranges, and aapt cannot compile appcompat's
 * resources without those of a dozen more AARs). A plain framework Activity whose support action
 * bar hands on to the framework action bar.
 */
public class AppCompatActivity extends Activity {

    /**
     * The window's framework action bar, or null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
