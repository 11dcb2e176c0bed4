package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * Estimated battery life of a beacon with its current settings, without and with smart power
 * mode, in the unit the cloud reports.
 */
public class BeaconExpectedLifetime {

    @SerializedName("basic_power_mode")
    public Long basicPowerMode;

    @SerializedName("smart_power_mode")
    public Long smartPowerMode;
}
