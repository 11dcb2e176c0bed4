package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

/**
 * A device from the v3 API, asked for with its IoT app embedded. The nested shapes are Device's.
 */
public class DeviceV3 {

    @SerializedName("identifier")
    public DeviceId identifier;

    @SerializedName("settings")
    public Device.Settings settings;

    @SerializedName("iot_app")
    public Device.IotApp iotApp;
}
