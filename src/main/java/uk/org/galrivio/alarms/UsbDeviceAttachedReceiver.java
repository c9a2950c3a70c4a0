/*
 * Logs each USB device attach as supported or unsupported. The vendor and product IDs are checked
 * against four serial adapter ID tables in turn. If none match, the device's interfaces are
 * scanned for a CDC data class. The result only picks which log line is written; nothing else is
 * done with the device.
 */
package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import timber.log.Timber;

import usb.FtdiSerialIds;
import usb.Cp210xSerialIds;
import usb.Pl2303SerialIds;
import usb.Ch34xSerialIds;

import util.Assert;

public class UsbDeviceAttachedReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action fall through with no log at all.
        if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            // "device" is the value of UsbManager.EXTRA_DEVICE, the extra where the platform puts
            // the attached UsbDevice.
            final UsbDevice usbDevice = intent.getParcelableExtra("device");
            if (usbDevice != null) {
                boolean isSupported = false;
                final int vendorId = usbDevice.getVendorId();
                final int productId = usbDevice.getProductId();
                // The first table that matches wins. Every branch sets the same flag, so the order
                // only decides how many tables are searched.
                if (Assert.containsDevice(Pl2303SerialIds.devices, vendorId, productId)) {
                    isSupported = true;
                } else if (Assert.containsDevice(Cp210xSerialIds.devices, vendorId, productId)) {
                    isSupported = true;
                } else if (Assert.containsDevice(Ch34xSerialIds.devices, vendorId, productId)) {
                    isSupported = true;
                } else if (Assert.containsDevice(FtdiSerialIds.devices, vendorId, productId)) {
                    isSupported = true;
                } else {
                    // Fallback for unlisted devices: one CDC data interface marks the device
                    // supported. A device reporting no interfaces stays unsupported.
                    final int numInterfaces = usbDevice.getInterfaceCount();
                    // Used as a 0/1 flag: it becomes 1 at the first CDC data interface, and the
                    // loop stops there.
                    int cdcDataFound = 0;  // Non-supported
                    // Runs over interface indexes 0 to count − 1. For example, a count of 3 visits
                    // 0, 1 and 2.
                    for (int h = 0; h <= numInterfaces - 1; h++) {
                        final UsbInterface usbInterface = usbDevice.getInterface(h);
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                            cdcDataFound = 1;
                            break;
                        }
                    }
                    if (cdcDataFound != 0) {
                        isSupported = true;
                    }
                }

                if (isSupported) {
                    // The "deviceId" label logs getDeviceId(), the ID the system assigns to the
                    // device, not the product ID checked above.
                    Timber.tag("UsbDeviceAttachedReceiver")
                            .i("onReceive: Supported USB Device attached: vendorId = %s, deviceId = %s, name = %s",
                                    usbDevice.getVendorId(), usbDevice.getDeviceId(), usbDevice.getDeviceName());
                } else {
                    // The unsupported line leaves out the device name that the supported line
                    // includes.
                    Timber.tag("UsbDeviceAttachedReceiver")
                            .i("onReceive: Unsupported USB Device attached: vendorId = %s, deviceId = %s",
                                    usbDevice.getVendorId(), usbDevice.getDeviceId());
                }
            } else {
                Timber.tag("UsbDeviceAttachedReceiver").i("onReceive: No USB Device");
            }
        }
    }
}
