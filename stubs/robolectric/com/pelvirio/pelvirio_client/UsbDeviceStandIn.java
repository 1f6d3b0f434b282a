package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Stands in for the USB biometric device plugged into the kiosk: attaches a UsbDevice through
 * Robolectric's UsbManager shadow (with permission granted) and sends the attach broadcast. The
 * default device carries Global.morphoSerial ("MORPHO") in its manufacturer and product names, as
 * DeviceStatusChecker recognises supported devices by those names.
 */
public final class UsbDeviceStandIn {
    public static final String MORPHO_SERIAL = "MSO-STANDIN-0001";

    private UsbDeviceStandIn() {}

    /** Attaches the Morpho device. */
    public static UsbDevice attach(Context context) {
        return attach(context, Global.morphoSerial, Global.morphoSerial + " MSO 1300 E3 RD", MORPHO_SERIAL);
    }

    public static UsbDevice attach(Context context, String manufacturer, String product, final String serialNumber) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x079B, 0x0047, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[0], serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void detach(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }
}
