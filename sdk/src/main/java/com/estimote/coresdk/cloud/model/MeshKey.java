/*
 * Holds the mesh_key and encrypted_mesh_key values as two separate strings, each null when absent.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class MeshKey {

    @SerializedName("mesh_key")
    public String key;

    @SerializedName("encrypted_mesh_key")
    public String encryptedKey;

}
