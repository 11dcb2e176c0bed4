package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * A nearable (sticker) as the cloud stores it. Every field is an object, so a field left null is
 * not serialized and a PATCH sends only the fields that were set.
 */
public class NearableInfo {

    @SerializedName("identifier")
    public String identifier;

    @SerializedName("color")
    public Color color;

    @SerializedName("type")
    public NearableType type;

    @SerializedName("broken_temperature")
    public Boolean brokenTemperature;

    @SerializedName("broken_motion")
    public Boolean brokenMotion;
}
