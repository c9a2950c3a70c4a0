package app.device;

import android.content.Context;

/**
 * Hisense DM displays: the generic operations.
 */
public class ScreenDeviceController extends GenericDevice {
    public ScreenDeviceController(Context context) {
        super(context);
    }
}
