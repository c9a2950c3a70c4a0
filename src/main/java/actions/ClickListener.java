/*
 * Routes a click on the connect form to one of two actions picked by the int: 0 submits the form
 * and 1 switches to the code screen.
 */
package actions;

import android.content.Intent;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Buttons of the connect form: 0 connect, 1 use a code.
 */
public final class ClickListener implements View.OnClickListener {
    public final CmsConnectActivity activity;
    public final int which;

    public ClickListener(CmsConnectActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        switch (which) {
            case 0:
                activity.submitForm();
                break;
            case 1:
                activity.startActivity(new Intent(activity, CmsConnectCodeActivity.class));
                // Finishing the connect form means pressing back on the code screen does not
                // return to it.
                activity.finish();
                break;
        }
    }
}
