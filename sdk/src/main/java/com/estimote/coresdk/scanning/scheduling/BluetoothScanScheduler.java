package com.estimote.coresdk.scanning.scheduling;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;

/**
 * Drives alternating scan and wait periods. BluetoothScanSchedulerFactory picks the implementation
 * by Android version.
 */
public interface BluetoothScanScheduler {

  /**
   * Callback for the scanner about leScan() or errors on scanning
   */
  interface ScannerCallback {

    /**
     * Callback when BLE advertisement has been found.
     *
     * @param device
     *         Identifies the remote device
     * @param rssi
     *         The RSSI value for the remote device
     * @param scanRecord
     *         The content of the advertisement record offered by the remote device
     */
    void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis);

    /**
     * Callback after a scan complete the scan cycle for example time equals to {@link ScanPeriodData#scanPeriodMillis}
     */
    void onScanCycleCompleted();

    /**
     * @param errorId
     *         Error code of the failed scan
     */
    void onError(int errorId);

  }

  /**
   * ScanningModule.wakeup() simulates a SYSTEM_ALARM.
   */
  enum AlarmType {
    SYSTEM_ALARM, HANDLER_ALARM
  }

  /**
   * Start or restart scanning
   *
   * @return false if can not startOrRestart scanning, true otherwise
   */
  boolean startOrRestart(EstimoteScanParams scanParams);

  /**
   * Set new scan periods if exists then cancel and set new alarm
   *
   * @param scanParams New scan periods
   */
  void changeCurrentScanPeriods(EstimoteScanParams scanParams);

  /**
   * Sets the delay between starting a scan and actually starting it.
   *
   * @param delayMillis delay in ms
   */
  void setScanRequestDelay(long delayMillis);

  /**
   * Force stop scanning and cancel alarm but the object can be reused
   *
   * @see BluetoothScanScheduler#startOrRestart(EstimoteScanParams)
   */
  void stop();

  /**
   * Permanently stop scanning and remove alarm
   */
  void destroy();

  /**
   * Alarm which can be {@link com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler.AlarmType#SYSTEM_ALARM} system alarm or
   * {@link com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler.AlarmType#HANDLER_ALARM} handler alarm
   *
   * @param alarmType
   *         type
   */
  void onAlarmTick(AlarmType alarmType);

}
