package app.core;

import android.view.ViewStub;

import app.util.ActionLogFormatter;
import timber.log.Timber;

public final class ViewStubRunnable implements Runnable {
  public final int action;
  public final LayoutRegion region;


  public ViewStubRunnable(LayoutRegion region, int action) {
    this.action = action;
    this.region = region;
  }

  @Override
  public final void run() {
    switch (action) {
      case 0:
        region.regionExit();
        break;
      default:
        // A stub is created only once per region, and only while a player is attached.
        if (region.stub == null && region.player != null) {
          Timber.tag("Scene").d("createAndAddViewStub: %s, children: %s", region.describe(), region.scene.getChildCount());

          region.stub = new ViewStub(region.player.getApplicationContext());
          // While the scene holds fewer children than viewIndex, the stub is appended; after that
          // it goes in at index viewIndex, e.g. viewIndex 2 and 6 children puts it third.
          if (region.scene.getChildCount() < region.viewIndex) {
            // the reserved items all come first
            region.stub.setTag(ActionLogFormatter.appendIndexed(new StringBuilder(), region.layoutInstanceId, "_stub"));
            region.scene.container.addView(region.stub);
          } else {
            // then the other items can follow
            region.stub.setTag(ActionLogFormatter.appendIndexed(new StringBuilder(), region.layoutInstanceId, "_stub"));
            region.scene.container.addView(region.stub, region.viewIndex);
          }
        }

        // if the item we are going to has mediaCount > 0 then go ahead
        if (region.mediaCount > 0) {
          // Preloading runs even when the stub already existed.
          region.preLoadNext(0, 0, true);
        }
    }
  }
}
