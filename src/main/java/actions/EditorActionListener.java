/*
 * Submits the connect form when the keyboard's done action fires on a text field; other editor
 * actions pass through.
 */
package actions;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import uk.org.galrivio.wizard.CmsConnectActivity;

/**
 * Submits the connect form when the user presses the done key.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final CmsConnectActivity activity;

    public EditorActionListener(CmsConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.submitForm();
            // Returning true consumes the done action, while false lets the field handle other
            // actions the usual way.
            return true;
        }
        return false;
    }
}
