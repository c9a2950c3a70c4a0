package app.device;

import android.content.Context;

/**
 * TPV displays: the generic operations; their own controls go through tpv.TpvCommand.
 */
public class TpvDevice extends GenericDevice {
    public TpvDevice(Context context) {
        super(context);
    }
}
