package app.device3;

import android.content.Context;

import app.device.GenericDevice;

/**
 * DSCS players below SDK 33: the generic operations.
 */
public class LegacyDscsDevice extends GenericDevice {
    public LegacyDscsDevice(Context context) {
        super(context);
    }
}
