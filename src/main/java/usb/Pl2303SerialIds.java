package usb;

/**
 * Prolific PL2303 USB-serial adapters: {vendor id, product id} pairs.
 */
public final class Pl2303SerialIds {
    public static final int[][] devices = {
            {0x067B, 0x2303}, {0x067B, 0x23A3}, {0x067B, 0x23B3}, {0x067B, 0x23C3}, {0x067B, 0x23D3}, {0x067B, 0x23E3}, {0x067B, 0x23F3}
    };
}
