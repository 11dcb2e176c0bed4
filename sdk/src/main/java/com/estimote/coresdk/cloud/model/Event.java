/*
 * Holds a single region event: its type, region, foreground flag, device id, timestamp and an
 * optional GPS position, with coordinates as primitive doubles.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class Event {

    public static class GpsLocation {
        @SerializedName("latitude")
        public double latitude;

        @SerializedName("longitude")
        public double longitude;

        public GpsLocation(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    @SerializedName("event")
    public EventType eventType;

    @SerializedName("region")
    public String region;

    /**
     * foreground and timestamp are primitives, so they read false and 0 when absent from JSON
     * rather than null.
     */
    @SerializedName("foreground")
    public boolean foreground;

    @SerializedName("device_id")
    public String deviceId;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("gps_location")
    public GpsLocation gpsLocation;

    @Override
    public String toString() {
        return "Event{" +
                "eventType=" + eventType +
                ", region='" + region + '\'' +
                ", foreground=" + foreground +
                ", deviceId='" + deviceId + '\'' +
                ", timestamp=" + timestamp +
                ", gpsLocation=" + (gpsLocation != null) +
                '}';
    }
}
