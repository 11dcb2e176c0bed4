/*
 * Picks a BluetoothScanScheduler for a given Android version. When FORCE_OLD_SCANNING_API is set
 * for the context, both newer branches are skipped and the result is always KitKatScanScheduler.
 */
package com.estimote.coresdk.scanning.scheduling;

import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;

public class BluetoothScanSchedulerFactory {

  public BluetoothScanScheduler getScanSchedulerForAndroidVersion(int buildVersion, Context context, AlarmManager alarmManager, BluetoothScannerAdapter bluetoothScanner, EstimoteScanParams initialScanParams, ThreadedHandler handler, SystemTime timer, BluetoothScanScheduler.ScannerCallback scannerCallback) {
    // For example, with the flag unset, SDK 24 with batch scan available gets ImmediateScheduler,
    // SDK 23 gets LollipopScanScheduler, and SDK 19 gets KitKatScanScheduler.
    if (buildVersion >= Build.VERSION_CODES.N &&
            !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {

      if (bluetoothScanner.isBatchScanAvailable()) {
        int initialScanDelay = 1500;
        // This branch uses neither initialScanParams, the callback, the alarm manager nor the
        // timer; 1500 goes to ScanCommandBuffer as its initial scan delay.
        return new ImmediateScheduler(bluetoothScanner, new ScanCommandBuffer(handler, initialScanDelay));

      } else {
        return new NougatScanScheduler(handler, initialScanParams, bluetoothScanner, scannerCallback, alarmManager, timer);
      }

    } else if (buildVersion >= Build.VERSION_CODES.LOLLIPOP &&
            !Flags.FORCE_OLD_SCANNING_API.isSet(context)) {
      return new LollipopScanScheduler(handler, initialScanParams, bluetoothScanner, scannerCallback, alarmManager, timer);

    } else {
      return new KitKatScanScheduler(handler, initialScanParams, bluetoothScanner, scannerCallback, alarmManager);

    }
  }

}
