/*
 * Plain data holder that Gson writes by reflection under the annotated snake_case keys. Boxed
 * Float and Double readings may stay null, and a default Gson then leaves them out, while
 * primitive fields are always written, as 0 or false when never set.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * One telemetry reading as uploaded to the cloud, built from an EstimoteTelemetry packet.
 * Durations and uptime are in seconds, timestamp in epoch milliseconds; vectors go as x, y, z.
 */
public class Telemetry {

    public static class Motion {
        @SerializedName("current_state")
        public boolean currentState;

        @SerializedName("current_state_duration")
        public long currentStateDuration;

        @SerializedName("previous_state_duration")
        public long previousStateDuration;
    }

    public static class Warnings {
        @SerializedName("application_error")
        public boolean applicationError;

        @SerializedName("rtc_error")
        public boolean rtcError;
    }

    /**
     * Goes out as hex text when the Gson in use registers DeviceIdTypeAdapter.
     */
    @SerializedName("identifier")
    public DeviceId identifier;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("acceleration")
    public EstimoteTelemetry.Vector acceleration;

    @SerializedName("magnetic_field")
    public EstimoteTelemetry.Vector magneticField;

    @SerializedName("ambient_light")
    public Float ambientLight;

    @SerializedName("temperature")
    public Float temperature;

    @SerializedName("pressure")
    public Float pressure;

    @SerializedName("battery_voltage")
    public Double batteryVoltage;

    /**
     * A primitive, so an unset uptime is sent as 0, indistinguishable from a real zero.
     */
    @SerializedName("uptime")
    public long uptime;

    /**
     * A null Motion or Warnings is left out whole; once set, all its primitive members are
     * written.
     */
    @SerializedName("motion")
    public Motion motion;

    @SerializedName("warnings")
    public Warnings warnings;
}
