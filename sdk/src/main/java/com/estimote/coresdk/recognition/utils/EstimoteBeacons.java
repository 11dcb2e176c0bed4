package com.estimote.coresdk.recognition.utils;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.UUID;

public final class EstimoteBeacons {

  /** The proximity UUID beacons broadcast by default, and in bootloader mode. */
  public static final UUID ESTIMOTE_PROXIMITY_UUID =
      UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D");

  private EstimoteBeacons() {
  }

  /**
   * A beacon with Secure UUID on broadcasts a changing UUID in place of its real one, so any UUID
   * but the default one may be secure and is left for the cloud to resolve (an unknown one gets a
   * 404, which SecureUuidResolver caches). A null beacon gives false.
   */
  public static boolean isSecureUUID(Beacon beacon) {
    return beacon != null && !ESTIMOTE_PROXIMITY_UUID.equals(beacon.getProximityUUID());
  }
}
