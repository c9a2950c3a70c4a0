/*
 * Chooses the device implementation that matches the hardware by testing the Build model, brand,
 * manufacturer and SDK level in a fixed order, falling back to GenericDevice, and caches it for
 * all later callers.
 */
package app.device;

import android.content.Context;
import android.os.Build;


import sony.SonyDevice;

public final class PlatformFactory {

    public static boolean isTelevision = false;

    /**
     * Typed as GenericDevice, so every implementation assigned here must be that class or a
     * subclass.
     */
    public static GenericDevice instance;

    /**
     * Synchronized so that concurrent first calls build only one instance; once it is set, the
     * context passed on later calls is ignored.
     */
    public static synchronized PlatformAgent getInstance(Context context) {
        if (instance == null) {
            // Modern is tested before legacy, so a dscs9x on Tiramisu or later is modern and below
            // it legacy; a dscs95 on Tiramisu or later matches neither and falls through to the
            // later checks.
            if (isModernDscs()) {
                instance = new ModernDscsDevice(context);
            } else if (isLegacyDscs()) {
                instance = new LegacyDscsDevice(context);
            } else if (Build.BRAND.equalsIgnoreCase("Hisense") && Build.MODEL.startsWith("DM")) {
                instance = new ScreenDeviceController(context);
            } else if (isTpvDevice()) {
                instance = new TpvDevice(context);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("Sony")) {
                instance = new SonyDevice(context);
            } else {
                instance = new GenericDevice(context);
            }
        }
        return instance;
    }

    public static boolean isLegacyDscs() {
        return (Build.MODEL.equalsIgnoreCase("dscs9x") || Build.MODEL.equalsIgnoreCase("dscs95")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isModernDscs() {
        return Build.MODEL.equalsIgnoreCase("dscs9x") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean isTpvDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("TPV");
    }

}
