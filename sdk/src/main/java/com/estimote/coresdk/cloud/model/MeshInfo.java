/*
 * Describes a mesh: its name, type, identifier and key, the devices in it, the devices listed for
 * update, and its settings.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.util.List;

public class MeshInfo {

    @SerializedName("mesh_name")
    public String name;

    @SerializedName("mesh_type")
    public MeshType meshType;

    @SerializedName("mesh_identifier")
    public Integer meshIdentifier;

    @SerializedName("mesh_key")
    public String meshKey;

    @SerializedName("devices")
    public List<DeviceId> devices;

    @SerializedName("devices_for_update")
    public List<DeviceId> devicesForUpdate;

    /**
     * Reuses Device.Settings, so any change to that class changes what a mesh's settings can
     * carry.
     */
    @SerializedName("settings")
    public Device.Settings settings;

}
