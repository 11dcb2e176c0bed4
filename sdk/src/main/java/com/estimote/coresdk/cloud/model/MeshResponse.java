/*
 * Reports a mesh operation's outcome: successes as DeviceIds and errors as plain strings, with
 * nothing linking an error to a device.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeshResponse {

    @SerializedName("successes")
    public List<DeviceId> successes;

    @SerializedName("errors")
    public List<String> errors;

}
