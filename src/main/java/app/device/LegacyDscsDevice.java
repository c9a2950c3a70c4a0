package app.device;

import android.content.Context;

/**
 * DSCS players below SDK 33: the generic operations.
 */
public class LegacyDscsDevice extends GenericDevice {
    public LegacyDscsDevice(Context context) {
        super(context);
    }
}
