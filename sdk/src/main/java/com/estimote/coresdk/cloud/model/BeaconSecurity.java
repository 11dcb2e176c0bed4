package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * Whether secure UUID is on for a beacon, as the cloud stored it.
 */
public class BeaconSecurity {

    @SerializedName("security")
    public Boolean security;
}
