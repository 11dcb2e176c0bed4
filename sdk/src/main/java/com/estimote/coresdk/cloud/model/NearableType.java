package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * The kind of thing a nearable is stuck to.
 */
public enum NearableType {
    GENERIC("generic"),
    BAG("bag"),
    BED("bed"),
    BIKE("bike"),
    CAR("car"),
    CHAIR("chair"),
    DOG("dog"),
    DOOR("door"),
    FRIDGE("fridge"),
    SHOE("shoe"),
    UNKNOWN("unknown");

    public final String text;

    NearableType(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive, like MeshType.fromString. Unmatched strings give UNKNOWN, never null.
     */
    public static NearableType fromString(String typeString) {
        Preconditions.checkNotNull(typeString, "typeString == null");

        for (NearableType value : NearableType.values()) {
            if (typeString.equalsIgnoreCase(value.text)) return value;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
