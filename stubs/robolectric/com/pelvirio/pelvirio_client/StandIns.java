package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Sets up, under Robolectric, what a kiosk has around the app before it starts: the permissions
 * granted at installation, WorkManager (TestWorkManager), the battery's sticky broadcast (which the
 * system sends on a device and BasActivity reads on start), the USB biometric device
 * (UsbDeviceStandIn) and a location fix (ShadowLocationServices). Used by LaunchApp; tests may use it.
 */
public final class StandIns {
    private StandIns() {}

    public static void install(Application app, double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        TestWorkManager.init(app);
        // Fixed at 80% on AC power; on a device the system broadcasts the real state as it
        // changes.
        battery(app, 80, true);
        UsbDeviceStandIn.attach(app);
        ShadowLocationServices.setFix(app, latitude, longitude);
    }

    /** The battery state the system broadcasts (sticky): level in percent, on AC power or not. */
    @SuppressWarnings("deprecation")
    public static void battery(Context context, int level, boolean onAcPower) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, onAcPower ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, onAcPower ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }
}
