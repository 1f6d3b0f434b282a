package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;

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

    /** Each device attached gets its own bus address, so a second one is added beside the first. */
    public static UsbDevice attach(Context context, String manufacturer, String product, final String serialNumber) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The address comes from the device count, so the first device is /dev/bus/usb/001/002. On
        // a device the system assigns the address itself.
        String address = String.format("/dev/bus/usb/001/%03d", manager.getDeviceList().size() + 2);
        UsbDevice device = new UsbDevice.Builder(address, 0x079B, 0x0047, 0, 0, 0, manufacturer, product, "1.00",
                new UsbConfiguration[0], serialNumber, false, false, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return serialNumber;
                    }
                });
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void detach(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Unplugs every attached device. */
    public static void detachAll(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : new ArrayList<>(manager.getDeviceList().values())) detach(context, device);
    }
}
