/*
 * Handles two buttons picked by the int. 0 leaves the code screen for the connect form, and 1
 * starts a licence check with the typed licence on a LicenceCheckActivity.
 */
package actions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Buttons: 0 the code screen's "enter details" (back to the connect form), 1 the licence check.
 */
public final class UseManualClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int which;

    public UseManualClickListener(Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        switch (which) {
            case 0:
                activity.startActivity(new Intent(activity, CmsConnectActivity.class));
                activity.finish();
                break;
            case 1:
                LicenceCheckActivity licenceActivity = (LicenceCheckActivity) activity;
                // While checkTask is set, clicks are ignored, so a second task is not started over
                // the first.
                if (licenceActivity.checkTask != null)
                    return;
                licenceActivity.showProgress(true, false);
                // The task takes the licence text as it is at the click. It is stored in checkTask
                // before execute so the guard above sees it.
                licenceActivity.checkTask = licenceActivity.new LicenceCheckTask(licenceActivity.licenceField.getText().toString());
                licenceActivity.checkTask.execute((Void) null);
                break;
        }
    }
}
