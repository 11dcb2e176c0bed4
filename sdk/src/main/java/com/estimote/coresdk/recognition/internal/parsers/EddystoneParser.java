package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.repackaged.android_21.ScanRecord;

import java.util.UUID;

/**
 * Recognizes Eddystone advertisements, whatever the frame type.
 */
public final class EddystoneParser {

  private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
      new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

  private EddystoneParser() {
  }

  /**
   * True when the record lists the Eddystone service UUID and carries non-empty service data under
   * it. A null record gives false.
   */
  public static boolean isEddystone(ScanRecord scanRecord) {
    if (scanRecord == null || scanRecord.getServiceUuids() == null
        || !scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID)) {
      return false;
    }
    byte[] serviceData = scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID);
    return serviceData != null && serviceData.length > 0;
  }
}
