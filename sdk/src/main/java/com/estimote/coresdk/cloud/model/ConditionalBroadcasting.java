package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * When a device broadcasts at all; the texts follow the sleep switches of Device.GeneralSettings.
 */
public enum ConditionalBroadcasting {
    OFF("off"),
    MOTION_ONLY("motion_only"),
    FLIP_TO_SLEEP("flip_to_sleep"),
    UNKNOWN("unknown");

    public final String text;

    ConditionalBroadcasting(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive, like MeshType.fromString. Unmatched strings give UNKNOWN, never null.
     */
    public static ConditionalBroadcasting fromString(String conditionString) {
        Preconditions.checkNotNull(conditionString, "conditionString == null");

        for (ConditionalBroadcasting value : ConditionalBroadcasting.values()) {
            if (conditionString.equalsIgnoreCase(value.text)) return value;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
