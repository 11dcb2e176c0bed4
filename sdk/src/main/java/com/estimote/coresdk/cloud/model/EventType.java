/*
 * Maps event names to constants and back: text is the wire string, toString returns it and
 * fromString looks it up.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

public enum EventType {
    ENTER("enter"),
    EXIT("exit"),
    IMMEDIATE("immediate"),
    NEAR("near"),
    FAR("far"),
    UNKNOWN("unknown");

    public final String text;

    EventType(String text) {
        this.text = text;
    }

    /**
     * Rejects null through Preconditions, then matches case-sensitively against text. Any other
     * string, including "Enter", falls back to UNKNOWN instead of throwing.
     */
    public static EventType fromString(String typeString) {
        Preconditions.checkNotNull(typeString, "typeString == null");

        for (EventType type : EventType.values()) {
            if (typeString.equals(type.text)) return type;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * @return True if the {@link EventType} is the result of range-based monitoring.
     */
    public boolean isRangingEvent() {
        // Counts every constant except ENTER and EXIT, so UNKNOWN also reports true.
        return this != ENTER && this != EXIT;
    }

}
