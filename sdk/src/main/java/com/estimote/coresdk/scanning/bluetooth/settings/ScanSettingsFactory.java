/*
 * Builds platform BLE ScanSettings from the scan periods, scan type, in-any-region flag and
 * batch-scan availability; it is reached through EstimoteScanParams.createScanSettings.
 */
package com.estimote.coresdk.scanning.bluetooth.settings;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

@TargetApi(21)
public interface ScanSettingsFactory {

  ScanSettings createScanSettings(ScanPeriodData scanPeriodData, ScanType scanType, boolean isInAnyRegion, boolean isBatchScanAvailable);

}
