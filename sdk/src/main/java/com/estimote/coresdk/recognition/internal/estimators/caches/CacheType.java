package com.estimote.coresdk.recognition.internal.estimators.caches;

public enum CacheType {
  /** The raw RSSI of each reading is passed on unchanged. */
  NO_CACHE,
  /** The mean RSSI of the device's readings over the last few seconds is passed on. */
  RUNNING_AVERAGE
}
