package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The device's WiFi IPv4 address as dotted text, "0.0.0.0" when WiFi is not connected.
 */
public class IpAddressProvider {

    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Only IPv4 fits the int that getIpAddress returns; with no WiFi connection it is 0,
        // giving 0.0.0.0.
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }
}
