package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Locale;

/**
 * Counts the supported USB biometric devices attached. A device is supported when its
 * manufacturer or product name contains one of the names in Global (MORPHO, MANTRA41, IRIS); that
 * name is the device name, the same one stored as the registered device name.
 */
public class DeviceStatusChecker {

    Context aContext;
    String deviceName = "";
    String deviceDetails = "";
    int deviceCount = 0;

    /**
     * True unless exactly one supported device is attached.
     */
    public boolean deviceNotReady = true;
    /**
     * True when exactly one supported device is attached and it is the registered one.
     */
    public boolean isRegistered = false;

    public DeviceStatusChecker(Context context) {
        aContext = context;
    }

    public void checkDevices() {
        UsbManager usbManager = (UsbManager) aContext.getSystemService(Context.USB_SERVICE);
        String[] supportedNames = {Global.morphoSerial, Global.mantra41Serial, Global.irisSerial};
        // Only the count is reset here; deviceName and deviceDetails keep the last match, so read
        // them only when the count is 1.
        deviceCount = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            String details = device.getManufacturerName() + " " + device.getProductName();
            for (String name : supportedNames) {
                // Locale.ROOT keeps the upper-casing the same whatever the device locale.
                if (details.toUpperCase(Locale.ROOT).contains(name)) {
                    deviceCount++;
                    deviceName = name;
                    deviceDetails = details;
                    // A device counts once even when its details contain several names; the first
                    // name in the list wins.
                    break;
                }
            }
        }
        deviceNotReady = deviceCount != 1;
    }

    public void checkStatus() {
        checkDevices();
        // Relies on checkDevices having just run; with no single device the name may be left over
        // from an earlier check.
        isRegistered = !deviceNotReady && deviceName.equals(AppState.registeredDeviceName);
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Manufacturer and product name of the device found.
     */
    public String getDeviceDetails() {
        return deviceDetails;
    }

    public int getDeviceCount() {
        return deviceCount;
    }
}
