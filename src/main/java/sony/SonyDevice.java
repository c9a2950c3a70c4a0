/*
 * Sony-specific device behaviour: APK installs are only logged, reboot is requested by
 * broadcasting a vendor intent, and display bounds come from the system display metrics.
 */
package sony;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import app.core.Region;
import app.device.GenericDevice;

import java.io.File;

import timber.log.Timber;

public final class SonyDevice extends GenericDevice {
    public SonyDevice(Context context) {
        super(context);
    }

    @Override
    public void installApk(File path) {
        Timber.tag("Sony").i("Sony install should be done via RDM");
    }

    @Override
    public void reboot() {
        Intent intent = new Intent("com.sony.dtv.b2b.intent.action.REBOOT");
        context.sendBroadcast(intent);

    }

    @Override
    public Region getDisplayBounds() {
        // The region starts at the origin and spans the pixel size, so a 1920x1080 display gives
        // Region(0, 0, 1920, 1080).
        final int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        final int deviceHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        return new Region (0, 0, deviceWidth,deviceHeight);
    }
}
