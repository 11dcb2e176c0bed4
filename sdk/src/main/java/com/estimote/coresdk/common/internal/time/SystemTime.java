package com.estimote.coresdk.common.internal.time;

import android.os.SystemClock;

/**
 * The clocks the SDK reads, in one place so that they can be replaced.
 */
public class SystemTime {

  /** Wall clock time in milliseconds since the epoch. */
  public long getCurrentEpochTime() {
    return System.currentTimeMillis();
  }

  /** Milliseconds since boot, including deep sleep. */
  public long getElapsedRealtime() {
    return SystemClock.elapsedRealtime();
  }
}
