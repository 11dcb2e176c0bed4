package com.estimote.coresdk.scanning.module;

import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Low-level class for BLE scanning. User of this class is responsible for
 * setting the scan settings, starting and stopping the scan, and handling the scan results.
 */
public interface ScanningModule {

  /**
   * Receives scan results, cycle and error events, plus start and stop notifications.
   */
  public interface Listener extends BluetoothScanScheduler.ScannerCallback {

    void onScanStarted();

    void onScanStopped();

  }

  /**
   * Start scanning for nearby Estimote Beacons
   *
   * @see ScanningModuleImpl#startScanning(EstimoteScanParams)
   */
  void startScanning(EstimoteScanParams scanParams);

  /**
   * Change only parameters for {@link ScanPeriodData}
   */
  void changeCurrentScanPeriods(ScanPeriodData scanPeriods);

  /**
   * Stop scanning for Estimote Beacons
   *
   * @see ScanningModuleImpl#stopScanning()
   */
  void stopScanning();

  /**
   * Set this before starting or stopping a scan, because the implementation calls the listener
   * without a null check.
   */
  void setListener(Listener listener);

  void setScanRequestDelay(long delayMillis);
  /**
   * Force wakeup. Triggers the scheduler as if a
   * {@link com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler.AlarmType#SYSTEM_ALARM} had fired.
   */
  void wakeup();

  /**
   * True after a successful startScanning and until stopScanning.
   */
  boolean isScanning();

  /**
   * Ends the scheduler for good. Unlike stopScanning, it does not leave it ready to start again.
   */
  void destroy();

}
