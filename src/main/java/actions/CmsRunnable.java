package actions;

import android.content.Intent;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Posted work of the connect wizard: the int picks the body.
 */
public final class CmsRunnable implements Runnable {
    public final CmsConnectActivity activity;
    public final int which;

    public CmsRunnable(CmsConnectActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void run() {
        switch (which) {
            case 0: // retry the connection
                activity.submitForm();
                break;
            case 1: // registered, the licence is not given by the CMS: on to the licence check
                activity.startActivity(new Intent(activity, LicenceCheckActivity.class));
                activity.finish();
                break;
        }
    }
}
