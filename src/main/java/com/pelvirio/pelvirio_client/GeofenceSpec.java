package com.pelvirio.pelvirio_client;

/**
 * A circular geofence: request id, centre and radius in metres.
 */
public class GeofenceSpec {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    /**
     * Values are stored as given; nothing here checks the latitude or longitude range or that the
     * radius is positive.
     */
    public GeofenceSpec(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
