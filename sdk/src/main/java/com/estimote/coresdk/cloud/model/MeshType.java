/*
 * Maps mesh type names to constants; text is the wire string and toString returns it.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

public enum MeshType {
    STANDARD("standard"),
    CLUSTER("cluster"),
    UNKNOWN("unknown");

    public final String text;

    MeshType(String text) {
        this.text = text;
    }

    /**
     * Unlike EventType.fromString, this match ignores case, so "Cluster" gives CLUSTER. Null is
     * rejected first, and any unmatched string gives UNKNOWN.
     */
    public static MeshType fromString(String meshTypeString) {
        Preconditions.checkNotNull(meshTypeString, "meshTypeString == null");

        for (MeshType type : MeshType.values()) {
            if (meshTypeString.equalsIgnoreCase(type.text)) return type;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
