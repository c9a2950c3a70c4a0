package app.device4;

import android.content.Context;

import app.device.GenericDevice;

/**
 * TPV displays: the generic operations; their own controls go through tpv.TpvCommand.
 */
public class TpvDevice extends GenericDevice {
    public TpvDevice(Context context) {
        super(context);
    }
}
