package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Casing color of a device as the cloud names it.
 */
public enum Color {
    WHITE("white"),
    BLACK("black"),
    BLUE("blue"),
    GREEN("green"),
    PURPLE("purple"),
    YELLOW("yellow"),
    RED("red"),
    TRANSPARENT("transparent"),
    UNKNOWN("unknown");

    public final String text;

    Color(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive, like MeshType.fromString. Unmatched strings give UNKNOWN, never null.
     */
    public static Color fromString(String colorString) {
        Preconditions.checkNotNull(colorString, "colorString == null");

        for (Color value : Color.values()) {
            if (colorString.equalsIgnoreCase(value.text)) return value;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
