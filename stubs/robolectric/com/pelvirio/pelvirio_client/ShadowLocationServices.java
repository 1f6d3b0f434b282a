package com.pelvirio.pelvirio_client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Google Play services location, which is absent under Robolectric (the real clients'
 * Tasks never complete). Registered for all tests in robolectric.properties, together with
 * instrumentedPackages=com.google.android.gms.location: LocationServices hands out a fused location
 * client whose Tasks complete with the fix the run set (setFix) and whose callbacks and listeners
 * receive it, a settings client whose check succeeds, and a geofencing client whose Tasks complete.
 */
@Implements(value = LocationServices.class, isInAndroidSdk = false)
public class ShadowLocationServices {
    public static volatile Location lastLocation;
    /** LocationCallbacks and LocationListeners registered with requestLocationUpdates. */
    public static final List<Object> callbacks = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) { return fused(); }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) { return fused(); }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) { return settings(); }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) { return settings(); }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) { return proxy(GeofencingClient.class); }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) { return proxy(GeofencingClient.class); }

    /**
     * Sets the device's location fix (call on the main thread): the fused client's last/current
     * location, the LocationManager's GPS and network providers (enabled, last known location) and
     * a delivery to every registered callback.
     */
    public static Location setFix(Context context, double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        Location n = new Location(l);
        n.setProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, n);
        deliver(l);
        return l;
    }

    /** Pushes a location to every registered callback and listener (call on the main thread). */
    public static void deliver(Location l) {
        lastLocation = l;
        for (Object cb : new ArrayList<>(callbacks)) deliver(cb, l);
    }

    public static void reset() {
        lastLocation = null;
        callbacks.clear();
    }

    private static void deliver(Object cb, Location l) {
        if (cb instanceof LocationCallback) ((LocationCallback) cb).onLocationResult(LocationResult.create(List.of(l)));
        else if (cb instanceof LocationListener) ((LocationListener) cb).onLocationChanged(l);
    }

    static FusedLocationProviderClient fused() {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getLastLocation":
                        // getCurrentLocation ignores its priority and cancellation token. It
                        // returns the stored fix, which may be null, without asking for a new one.
                        case "getCurrentLocation":
                            return Tasks.forResult(lastLocation);
                        case "requestLocationUpdates":
                            for (Object a : args) {
                                if (a instanceof LocationCallback || a instanceof LocationListener) {
                                    callbacks.add(a);
                                    // a real client reports the current fix soon after the request
                                    Location l = lastLocation;
                                    // The LocationRequest and any Looper or Executor argument are
                                    // ignored. The fix is posted once to the main looper, and
                                    // later fixes arrive only through deliver. The real client
                                    // keeps reporting on the given looper at the requested
                                    // interval.
                                    if (l != null) new Handler(Looper.getMainLooper()).post(() -> {
                                        if (callbacks.contains(a)) deliver(a, l);
                                    });
                                }
                            }
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            if (args != null) for (Object a : args) callbacks.remove(a);
                            return Tasks.forResult(null);
                        default:
                            return other(proxy, m.getName(), m.getReturnType(), args, "FakeFusedLocationProviderClient");
                    }
                });
    }

    static SettingsClient settings() {
        return (SettingsClient) Proxy.newProxyInstance(
                SettingsClient.class.getClassLoader(),
                new Class<?>[] {SettingsClient.class},
                (proxy, m, args) -> m.getName().equals("checkLocationSettings")
                        ? Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null)))
                        : other(proxy, m.getName(), m.getReturnType(), args, "FakeSettingsClient"));
    }

    static <T> T proxy(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> other(proxy, m.getName(), m.getReturnType(), args, "Fake" + type.getSimpleName())));
    }

    private static Object other(Object proxy, String name, Class<?> returnType, Object[] args, String label) {
        switch (name) {
            case "toString": return label;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return Task.class.isAssignableFrom(returnType) ? Tasks.forResult(null) : null;
        }
    }
}
