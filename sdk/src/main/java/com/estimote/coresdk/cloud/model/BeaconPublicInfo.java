package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * What anyone may read about a beacon: its color, keyed by MAC address.
 */
public class BeaconPublicInfo {

    @SerializedName("mac")
    public MacAddress macAddress;

    @SerializedName("color")
    public Color color;
}
