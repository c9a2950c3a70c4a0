/*
 * Returns the full display size in pixels as a Region at origin 0,0, read from the system display
 * metrics.
 */
package app.display;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.core.Region;

/**
 * Size of the whole display.
 */
public final class DisplayUtil {

    public static Region getDisplayBounds() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Region(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
}
