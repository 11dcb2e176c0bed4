/*
 * Drives BLE scanning through a scheduler chosen for the running Android version and relays its
 * events to a single Listener. The constructor builds the adapter and the scheduler and registers
 * itself as the callback of both. Start, stop and period changes go to the scheduler, while scan
 * results and cycle ends come back through the ScannerCallback methods. setListener must be called
 * before starting or receiving callbacks, because the listener is used without a null check.
 */
package com.estimote.coresdk.scanning.module;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.AlarmManager;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

/**
 * Scanning API which hide differences between Bluetooth Adapters and supports Android API versions before Lollipop
 */
class ScanningModuleImpl implements ScanningModule, BluetoothScanScheduler.ScannerCallback {

  private static final boolean DBG = false;

  private final BluetoothScanScheduler bluetoothScanScheduler;
  private final SystemTime timer;
  private ThreadedHandler handler;

  /**
   * Set to true only by a successful startScanning and back to false by stopScanning or a failed
   * restart.
   */
  private boolean isScanning = false;
  private Listener listener;

  private Long lastScanCycle;
  private EstimoteScanParams lastScanParams;

  ScanningModuleImpl(Context appContext, ThreadedHandler handler, SystemTime timer, AlarmManager alarmManager, EstimoteScanParams initialScanParams, BluetoothAdapterFactory bluetoothAdapterFactory, BluetoothScanSchedulerFactory bluetoothScanSchedulerFactory) {
    this.handler = handler;
    this.timer = timer;
    this.lastScanCycle = 0L;

    this.lastScanParams = initialScanParams;

    // Both factories receive the application context and the current SDK level. This module is the
    // callback for the adapter and the scheduler, so events from either arrive at onLeScan,
    // onScanCycleCompleted and onError.
    bluetoothScanScheduler = bluetoothScanSchedulerFactory.getScanSchedulerForAndroidVersion(Build.VERSION.SDK_INT, appContext.getApplicationContext(), alarmManager, bluetoothAdapterFactory.getAdapterForAndroidVersion(Build.VERSION.SDK_INT, appContext
            .getApplicationContext(), this), initialScanParams, handler, timer, this);
  }

  @Override
  public void setListener(Listener callback) {
    listener = callback;
  }

  @Override
  public void startScanning(EstimoteScanParams scanParams) {
    // The scheduler stops any running scan first. The cycle time and params change only if it
    // reports success.
    boolean isScanStarted = bluetoothScanScheduler.startOrRestart(scanParams);

    // A failed restart has already stopped the running scan.
    isScanning = isScanStarted;
    if (isScanStarted) {
      lastScanCycle = timer.getElapsedRealtime();
      lastScanParams = scanParams;
    }

    // This fires whenever a scan is running after the call.
    if (isScanning) {
      listener.onScanStarted();
    }
  }

  @Override
  public void changeCurrentScanPeriods(final ScanPeriodData newScanPeriods) {
    EstimoteScanParams scanParams = lastScanParams;
    // Only the periods are replaced; type, region flag, filter list and settings factory come from
    // the params last accepted by startScanning, or from the constructor.
    EstimoteScanParams estimoteScanParams = new EstimoteScanParams(newScanPeriods,
            scanParams.getScanType(),
            scanParams.isInAnyRegion(),
            scanParams.getFilterList(),
            scanParams.getScanSettingsFactory());
    bluetoothScanScheduler.changeCurrentScanPeriods(estimoteScanParams);
    this.lastScanParams = scanParams;
  }

  @Override
  public void setScanRequestDelay(long delayMillis) {
    bluetoothScanScheduler.setScanRequestDelay(delayMillis);
  }

  @Override
  public void stopScanning() {
    // Guarded by isScanning, so repeated calls stop the scheduler and fire onScanStopped only once
    // per started scan.
    if (isScanning) {
      bluetoothScanScheduler.stop();
      listener.onScanStopped();
      isScanning = false;
    }
  }

  @Override
  public void wakeup() {
    // Acts as if the system alarm fired; KitKatScanScheduler, for one, ignores the tick while
    // INITIALIZED.
    bluetoothScanScheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
  }

  @Override
  public boolean isScanning() {
    return isScanning;
  }

  @Override
  public void destroy() {
    bluetoothScanScheduler.destroy();
    L.d(DBG, "Scanning module destroyed.");
  }

  @Override
  public void onLeScan(final BluetoothDevice device, final int rssi, final ScanRecord scanRecord, final long timestampMillis) {
    // Reposted on the handler, so the listener receives results through the handler rather than on
    // the calling thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onLeScan(device, rssi, scanRecord, timestampMillis);
      }
    });
  }

  @Override
  public void onScanCycleCompleted() {
    final long now = timer.getCurrentEpochTime();
    L.d(DBG, "Scan cycle completed after " + (now-lastScanCycle) + " ms");
    lastScanCycle = now;

    handler.post(new Runnable() {
      @Override
      public void run() {
        listener.onScanCycleCompleted();
      }
    });
  }

  @Override
  public void onError(int errorId) {
    // Unlike the other two callbacks, errors reach the listener directly on the calling thread,
    // without the handler.
    listener.onError(errorId);
  }

}
