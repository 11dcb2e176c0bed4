/*
 * Holds the per-device settings errors from the JSON key errors; the list is null when that key is
 * absent.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceSettingsErrors {

    @SerializedName("errors")
    public List<DeviceSettingsError> errors;

}
