/*
 * Judges whether scan periods give a cycle long enough for the scheduler to stop and restart the
 * scanner, and stretches those that don't. The test is strict: scan plus wait must exceed 6000 ms,
 * so 4000 + 2000 fails and becomes 6000 scan with the same 2000 wait.
 */
package com.estimote.coresdk.scanning.scheduling;

import com.estimote.coresdk.common.internal.utils.L;

class NougatScanSchedulerHelper {

  private static final int NOUGAT_MIN_SCAN_TIME = 6000; // 6 seconds.
  private static final int NOUGAT_SCAN_BLOCK_PERIOD_MILLIS = 30_000;

  boolean isScanPeriodPossibleOnNougat(ScanPeriodData scanPeriods) {
    return scanPeriods.scanPeriodMillis + scanPeriods.waitTimeMillis > NOUGAT_MIN_SCAN_TIME;
  }

  ScanPeriodData modifyScanPeriodsForNougat(ScanPeriodData scanPeriods) {
    if (isScanPeriodPossibleOnNougat(scanPeriods)) {
      return scanPeriods;
    } else {
      L.w("Scan period is too short for Android Nougat. Changed scan time to 6000 ms, " +
          "and wait time to " + scanPeriods.waitTimeMillis + " ms. Nougat allows only max 5 " +
          "possible scan start/stops per 30s.");
      return new ScanPeriodData(NOUGAT_MIN_SCAN_TIME, scanPeriods.waitTimeMillis);
    }
  }

}
