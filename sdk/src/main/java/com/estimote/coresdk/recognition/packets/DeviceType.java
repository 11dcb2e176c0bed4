package com.estimote.coresdk.recognition.packets;

/**
 * ConfigurableDevice parcels these by ordinal, so reordering them changes the decoded type.
 */
public enum DeviceType {

  // Beacons

  /** Estimote Location Beacon. */
  LOCATION_BEACON,

  /** Estimote Proximity Beacon. */
  PROXIMITY_BEACON,

  /** Estimote LTE Beacon. */
  LTE_BEACON,

  /** Estimote Nearables device. */
  NEARABLE,

  /** Estimote Mirror device. */
  MIRROR

}
