/*
 * Pairs a device identifier with flags for pending settings and pending firmware. The flags are
 * boxed Booleans, so null means the key was absent rather than false.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class DeviceToUpdate {

    @SerializedName("identifier")
    public DeviceId identifier;

    @SerializedName("pending_settings")
    public Boolean pendingSettings;

    @SerializedName("pending_firmware")
    public Boolean pendingFirmware;
}
