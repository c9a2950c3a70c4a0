/*
 * Relays system UI visibility changes to the player: a value of exactly visible calls
 * setUiVisibility(true, true), while exactly low profile or exactly hidden navigation calls
 * setUiVisibility(false, true).
 */
package app.core;

import android.view.View;

import timber.log.Timber;
import uk.org.galrivio.player.Player;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    /**
     * The player that each change updates, fixed at construction.
     */
    public final Player player;
    public SystemUiVisibilityListener(Player player) {
        this.player = player;
    }

    @Override
    public final void onSystemUiVisibilityChange(final int visibility) {
        Timber.tag("XFA:Player").d("setOnSystemUiVisibilityChangeListener: %s", visibility);
        // Only exact values act; combinations such as low profile with hidden navigation change
        // nothing.
        if(visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            // system UI visible
            player.setUiVisibility(true, true);
        } else if(visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE || visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {

            // Low profile and hidden navigation get the same call.
            player.setUiVisibility(false, true);
        }
    }
}
