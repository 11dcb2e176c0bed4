/*
 * Carries the settings errors for one device, each with a message, a type and a source path. The
 * outer and both nested classes are Serializable.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsError implements Serializable {

    public static class Source implements Serializable {
        /**
         * Package-private, so only code in this package can read the path.
         */
        @SerializedName("path")
        String path;
    }

    public static class Error implements Serializable {
        @SerializedName("message")
        public String message;

        @SerializedName("type")
        public String type;

        @SerializedName("source")
        public Source source;
    }

    @SerializedName("identifier")
    public DeviceId deviceId;

    /**
     * Starts as an empty list, so it stays non-null when the key is absent and the default
     * constructor ran.
     */
    @SerializedName("errors")
    public List<Error> errors = new ArrayList<Error>();
}
