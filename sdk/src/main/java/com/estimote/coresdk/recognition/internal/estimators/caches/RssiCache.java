package com.estimote.coresdk.recognition.internal.estimators.caches;

import android.bluetooth.BluetoothDevice;

/**
 * Turns the RSSI of one reading into the estimate the parsers put in their packets. Built by
 * RssiCacheBuilder.
 */
public interface RssiCache {

  /**
   * @param timestamp time of the reading in milliseconds since boot
   */
  int getEstimatedRssiForDevice(BluetoothDevice device, int rssi, long timestamp);
}
