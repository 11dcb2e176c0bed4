package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A beacon as the cloud stores it, keyed by its MAC address. Resolving a secure UUID answers with
 * the beacon's real uuid, major and minor.
 */
public class BeaconInfo {

    @SerializedName("mac")
    public MacAddress macAddress;

    @SerializedName("uuid")
    public UUID uuid;

    @SerializedName("major")
    public int major;

    @SerializedName("minor")
    public int minor;
}
