/*
 * An immutable pair of scan length and following wait. Two instances are equal when both numbers
 * match, and hashCode is built from the same two fields, so equal instances hash alike.
 */
package com.estimote.coresdk.scanning.scheduling;

/**
 * Length of one scan and of the wait after it, in milliseconds.
 */
public class ScanPeriodData {

  public final long scanPeriodMillis;
  public final long waitTimeMillis;

  public ScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ScanPeriodData)) return false;
    ScanPeriodData that = (ScanPeriodData) o;
    return scanPeriodMillis == that.scanPeriodMillis && waitTimeMillis == that.waitTimeMillis;
  }

  @Override public int hashCode() {
    // Each long is folded to an int by XORing its high and low 32 bits, and the results are
    // combined with 31. For BeaconService's 10000/5000 the high bits are zero, giving 31 * 10000 +
    // 5000 = 315000.
    return 31 * (int) (scanPeriodMillis ^ (scanPeriodMillis >>> 32)) + (int) (waitTimeMillis ^ (waitTimeMillis >>> 32));
  }

  @Override public String toString() {
    return "ScanPeriodData{scanPeriodMillis=" + scanPeriodMillis + ", waitTimeMillis=" + waitTimeMillis + '}';
  }
}
