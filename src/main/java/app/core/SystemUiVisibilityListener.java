package app.core;

import android.view.View;

import logging.Log2;
import uk.org.galrivio.player.Player;

public final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    public final Player player;
    public SystemUiVisibilityListener(Player player) {
        this.player = player;
    }

    @Override
    public final void onSystemUiVisibilityChange(final int visibility) {
        final Player p = player;
        Log2.forTag("XFA:Player").debug("setOnSystemUiVisibilityChangeListener: %s", visibility);
        // Only exact values act: 0 is fully visible, 1 low profile, 2 hidden navigation;
        // combinations such as 3 change nothing.
        if(visibility == 0) {
            // system UI visible
            p.setUiVisibility(true, true);
        } else if(visibility == 1 || visibility == 2) { // low profile or hidden navigation

            p.setUiVisibility(false, true);
        }
    }
}
