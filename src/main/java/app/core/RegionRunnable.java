package app.core;

import timber.log.Timber;
import xfa.media.MediaWidget;

public final class RegionRunnable implements Runnable {
  public final int action;
  public final LayoutRegion region;

  public RegionRunnable(LayoutRegion region, int action) {
    this.action = action;
    this.region = region;
  }

  @Override
  public final void run() {
    // Action 0 switches media; any other value asks the current widget to finish.
    switch (action) {
      case 0:
        region.switchMedia();
        break;
      default:
        try {
          Timber.tag("XFA:Region").d("regionNext: %s", region.describe());
          MediaWidget widget = region.getCurrentMedia();
          // ask the current widget to finish, unless it already has
          if (!widget.durationElapsed) {
            // The flag is set before durationRunnable is posted to the UI thread; any failure here
            // is only logged.
            widget.expiring = true;
            widget.player.runOnUiThread(widget.durationRunnable);
          }
        } catch (Exception e) {
          Timber.tag("XFA:Region").e("regionNext: %s", region.describe());
        }
    }
  }
}
