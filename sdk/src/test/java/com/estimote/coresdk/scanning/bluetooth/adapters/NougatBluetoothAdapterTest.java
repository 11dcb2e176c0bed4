package com.estimote.coresdk.scanning.bluetooth.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.scanning.Ble;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterList;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NougatBluetoothAdapterTest implements BluetoothScanScheduler.ScannerCallback {

  private final StringBuilder log = new StringBuilder();

  @Test public void adapterScansOverTheSystemScannerAndReportsResultsBatchesAndErrors() {
    BluetoothAdapter bt = Ble.on();
    BluetoothScannerAdapter adapter = new BluetoothAdapterFactory()
        .getAdapterForAndroidVersion(35, RuntimeEnvironment.getApplication(), this);
    ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
    assertTrue(adapter.start(Ble.params(ScanType.FOREGROUND, 1000, 500)));
    ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
    assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
    ScanCallback radio = scan.scanCallback();
    radio.onScanResult(1, Ble.result(bt, "D1:00:00:00:00:01", Ble.IBEACON, -60, 5_000_000_000L));
    radio.onBatchScanResults(Arrays.asList(Ble.result(bt, "D1:00:00:00:00:02", Ble.IBEACON, -70, 6_000_000_000L),
        Ble.result(bt, "D1:00:00:00:00:03", Ble.IBEACON, -80, 7_000_000_000L)));
    radio.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
    adapter.stop();
    assertTrue(scanner.getActiveScans().isEmpty());
    // Any exception while starting (here: no settings factory) is error -1; Bluetooth off is a plain false.
    assertFalse(adapter.start(new EstimoteScanParams(new ScanPeriodData(1000, 0), ScanType.FOREGROUND, false,
        new FilterList(), null)));
    shadowOf(bt).setEnabled(false);
    assertFalse(adapter.start(Ble.params(ScanType.FOREGROUND, 1000, 500)));
    assertTrue(scanner.getActiveScans().isEmpty());
    assertEquals("D1:00:00:00:00:01 -60 5000 D1:00:00:00:00:02 -70 6000 D1:00:00:00:00:03 -80 7000 cycle error3 error-1",
        log.toString().trim());
  }

  @Override public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis) {
    assertArrayEquals(Ble.bytes(Ble.IBEACON), scanRecord.getBytes());
    log.append(device.getAddress()).append(' ').append(rssi).append(' ').append(timestampMillis).append(' ');
  }

  @Override public void onScanCycleCompleted() {
    log.append("cycle ");
  }

  @Override public void onError(int errorId) {
    log.append("error").append(errorId).append(' ');
  }
}
