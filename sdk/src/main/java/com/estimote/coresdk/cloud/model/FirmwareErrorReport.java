/*
 * Carries a firmware error text together with the app and boot commit hashes, as read or written
 * in JSON.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

public class FirmwareErrorReport {

    @SerializedName("content")
    public String content;

    @SerializedName("app_commit_hash")
    public String appCommitHash;

    @SerializedName("boot_commit_hash")
    public String bootCommitHash;

    /**
     * Leaves all three fields null; the three-argument constructor fills them in.
     */
    public FirmwareErrorReport() {}

    public FirmwareErrorReport(String content, String appCommitHash, String bootCommitHash) {
        this.content = content;
        this.appCommitHash = appCommitHash;
        this.bootCommitHash = bootCommitHash;
    }

}
