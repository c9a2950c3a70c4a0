package usb;

/**
 * QinHeng CH34x USB-serial adapters: {vendor id, product id} pairs.
 */
public final class Ch34xSerialIds {
    public static final int[][] devices = {
            {0x1A86, 0x7523}, {0x1A86, 0x5523}
    };
}
