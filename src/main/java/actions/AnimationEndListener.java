/*
 * Runs a step picked by the int once an animation finishes. Only 8 does anything: it hides the
 * progress view of the activity, which it treats as a CmsConnectCodeActivity.
 */
package actions;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.view.View;

import uk.org.galrivio.wizard.CmsConnectCodeActivity;

/**
 * Work at the end of an animation: 8 hides the code screen's progress view.
 */
public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final Activity activity;
    public final int which;

    public AnimationEndListener(Activity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (which) {
            // The activity must then be a CmsConnectCodeActivity, or the cast throws
            // ClassCastException.
            case 8:
                ((CmsConnectCodeActivity) activity).progressView.setVisibility(View.GONE);
                break;
        }
    }
}
