package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * The cloud's answer to the challenge a beacon gave, which authorizes a connection to it. A new
 * key it implies is confirmed afterwards (InternalEstimoteCloud.confirmNewAuthKey).
 */
public class BeaconAuthorization {

    @SerializedName("authorization")
    public String authorization;
}
