/*
 * Creates the scanning module by passing every argument straight to the package-private
 * ScanningModuleImpl constructor, which picks the Bluetooth adapter and scan scheduler for the
 * running Android version. Because creation goes through an instance, callers can substitute
 * another factory.
 */
package com.estimote.coresdk.scanning.module;

import android.content.Context;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.AlarmManager;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;

public class ScanningModuleFactory {
  public ScanningModule create(Context appContext, ThreadedHandler handler, SystemTime timer, AlarmManager alarmManager, EstimoteScanParams initialScanParams, BluetoothAdapterFactory bluetoothAdapterFactory, BluetoothScanSchedulerFactory bluetoothScanSchedulerFactory) {
    return new ScanningModuleImpl(appContext, handler, timer, alarmManager, initialScanParams, bluetoothAdapterFactory, bluetoothScanSchedulerFactory);
  }
}
