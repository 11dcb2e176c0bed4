/*
 * Wraps an owner's email inside a data object, matching JSON shaped as {"data": {"email": ...}}.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class DeviceOwner {

    public static class Data {
        @SerializedName("email")
        public String email;
    }

    @SerializedName("data")
    public Data data;

}
