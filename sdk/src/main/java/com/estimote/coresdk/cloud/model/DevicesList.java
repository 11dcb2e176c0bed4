/*
 * Holds one page of Device records from the data key, with meta giving the total count and page
 * number. Both are nullable Integers, null when not sent.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class DevicesList {

    public static class Metadata {
        @SerializedName("total_count")
        public Integer totalCount;

        @SerializedName("page")
        public Integer page;
    }

    @SerializedName("meta")
    public Metadata meta;

    @SerializedName("data")
    public List<Device> devices;

}
