package com.estimote.coresdk.scanning.bluetooth.adapters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;

/**
 * Builds the scanner adapter over the system Bluetooth adapter. NougatBluetoothAdapter uses the
 * BluetoothLeScanner API, so Lollipop is the lowest version served.
 */
public class BluetoothAdapterFactory {

  public BluetoothScannerAdapter getAdapterForAndroidVersion(int buildVersion, Context context, BluetoothScanScheduler.ScannerCallback callback) {
    if (buildVersion < Build.VERSION_CODES.LOLLIPOP) {
      throw new UnsupportedOperationException("No Bluetooth scanner adapter for API level " + buildVersion);
    }
    BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    return new NougatBluetoothAdapter(adapter, adapter.getBluetoothLeScanner(), new SystemTime(), callback);
  }
}
