package actions;

import android.app.Activity;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Skips a wizard step: 0 the connect form (on to the licence check), 1 the licence check (home).
 */
public final class SkipClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int which;

    public SkipClickListener(Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onClick(View view) {
        switch (which) {
            case 0:
                ((CmsConnectActivity) activity).mainRunnable.run();
                break;
            case 1:
                ((LicenceCheckActivity) activity).homeRunnable.run();
                break;
        }
    }
}
