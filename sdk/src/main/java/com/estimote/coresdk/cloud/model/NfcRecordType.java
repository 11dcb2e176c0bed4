package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Type of an NDEF record in Device.NdefRecord; data and extra are read according to it.
 */
public enum NfcRecordType {
    URI("uri"),
    TEXT("text"),
    MIME("mime"),
    EXTERNAL("external"),
    ANDROID_APP("android_app"),
    UNKNOWN("unknown");

    public final String text;

    NfcRecordType(String text) {
        this.text = text;
    }

    /**
     * Case-insensitive, like MeshType.fromString. Unmatched strings give UNKNOWN, never null.
     */
    public static NfcRecordType fromString(String recordTypeString) {
        Preconditions.checkNotNull(recordTypeString, "recordTypeString == null");

        for (NfcRecordType value : NfcRecordType.values()) {
            if (recordTypeString.equalsIgnoreCase(value.text)) return value;
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return text;
    }

}
