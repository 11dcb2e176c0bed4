/*
 * Holds one immutable set of scan settings: the scan and wait periods, foreground or background
 * type, whether any region is monitored, a filter list, and the factory that turns these into
 * platform ScanSettings. Schedulers read the periods from it. A changed period is applied by
 * building a new instance with the other four values copied over.
 */
package com.estimote.coresdk.scanning.bluetooth.settings;

import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.scanning.bluetooth.filters.FilterList;
import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Encapsulates settings for {@link com.estimote.coresdk.scanning.module.ScanningModule}
 */
public class EstimoteScanParams {

  private final ScanPeriodData scanPeriods;
  private final ScanType scanType;
  private final boolean isInAnyRegion;
  private final FilterList filterList;
  private final ScanSettingsFactory scanSettingsFactory;

  public EstimoteScanParams(ScanPeriodData scanPeriods, ScanType scanType, boolean isInAnyRegion,
                            FilterList filterList, ScanSettingsFactory scanSettingsFactory) {
    this.scanPeriods = scanPeriods;
    this.scanType = scanType;
    this.isInAnyRegion = isInAnyRegion;
    this.filterList = filterList;
    this.scanSettingsFactory = scanSettingsFactory;
  }

  public ScanPeriodData getScanPeriods() {
    return scanPeriods;
  }

  public ScanType getScanType() {
    return scanType;
  }

  public FilterList getFilterList() {
    return filterList;
  }

  public ScanSettingsFactory getScanSettingsFactory() {
    return scanSettingsFactory;
  }

  public boolean isInAnyRegion() {
    return isInAnyRegion;
  }

  public boolean isForegroundScan() {
    return getScanType() == ScanType.FOREGROUND;
  }

  public boolean isBackgroundScan() {
    return getScanType() == ScanType.BACKGROUND;
  }

  /**
   * Delegates to the stored factory with this object's periods, type and region flag. Only the
   * batch-scan flag comes from the caller, so the same params can yield different settings per
   * adapter.
   */
  public ScanSettings createScanSettings(boolean isBatchScanAvailable) {
    return scanSettingsFactory.createScanSettings(getScanPeriods(), getScanType(), isInAnyRegion(), isBatchScanAvailable);
  }

  @Override
  public String toString() {
    return "EstimoteScanParams{" +
            "scanPeriods=" + scanPeriods +
            ", scanType=" + scanType +
            ", isInAnyRegion=" + isInAnyRegion +
            '}';
  }

}
