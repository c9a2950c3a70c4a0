package usb;

/**
 * Silicon Labs CP210x USB-serial adapters: {vendor id, product id} pairs.
 */
public final class Cp210xSerialIds {
    public static final int[][] devices = {
            {0x10C4, 0xEA60}, {0x10C4, 0xEA70}, {0x10C4, 0xEA71}
    };
}
