package usb;

/**
 * FTDI USB-serial adapters: {vendor id, product id} pairs.
 */
public final class FtdiSerialIds {
    public static final int[][] devices = {
            {0x0403, 0x6001}, {0x0403, 0x6010}, {0x0403, 0x6011}, {0x0403, 0x6014}, {0x0403, 0x6015}
    };
}
