package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * What a nearable advertises; IBEACON and EDDYSTONE_URL use the uuid/major/minor and eddystone_url of Device.NearableAdvertiser.
 */
public enum NearableMode {
    NEARABLE("nearable"),
    IBEACON("ibeacon"),
    EDDYSTONE_URL("eddystone_url"),
    UNKNOWN("unknown");

    public final String text;

    NearableMode(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive, like MeshType.fromString. Unmatched strings give UNKNOWN, never null.
     */
    public static NearableMode fromString(String modeString) {
        Preconditions.checkNotNull(modeString, "modeString == null");

        for (NearableMode value : NearableMode.values()) {
            if (modeString.equalsIgnoreCase(value.text)) return value;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
