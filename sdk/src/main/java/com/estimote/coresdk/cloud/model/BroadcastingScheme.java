package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * How a beacon advertises; the texts are the advertiser kinds of Device.Advertisers.
 */
public enum BroadcastingScheme {
    IBEACON("ibeacon"),
    EDDYSTONE_UID("eddystone_uid"),
    EDDYSTONE_URL("eddystone_url"),
    UNKNOWN("unknown");

    public final String text;

    BroadcastingScheme(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive, like MeshType.fromString. Unmatched strings give UNKNOWN, never null.
     */
    public static BroadcastingScheme fromString(String schemeString) {
        Preconditions.checkNotNull(schemeString, "schemeString == null");

        for (BroadcastingScheme value : BroadcastingScheme.values()) {
            if (schemeString.equalsIgnoreCase(value.text)) return value;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
