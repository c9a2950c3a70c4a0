package app.device2;

import android.content.Context;

import app.device.GenericDevice;

/**
 * Hisense DM displays: the generic operations.
 */
public class ScreenDeviceController extends GenericDevice {
    public ScreenDeviceController(Context context) {
        super(context);
    }
}
