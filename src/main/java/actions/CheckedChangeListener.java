/*
 * Shows or masks the text of a key field as a checkbox is toggled, with the int picking which
 * activity's field is changed.
 */
package actions;

import android.app.Activity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;
import android.widget.TextView;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Shows or hides a wizard's key as the checkbox is toggled: the int picks the field.
 */
public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Activity activity;
    public final int which;

    public CheckedChangeListener(Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // 0 picks the connect form's server key and any other value picks the code screen's code
        // view, so the activity must match the value or the cast throws.
        TextView keyView = which == 0
                ? ((CmsConnectActivity) activity).serverKeyField
                : ((CmsConnectCodeActivity) activity).codeView;
        // Checked swaps in the transformation that shows the text; unchecked masks it as a
        // password.
        keyView.setTransformationMethod(isChecked
                ? HideReturnsTransformationMethod.getInstance()
                : PasswordTransformationMethod.getInstance());
    }
}
