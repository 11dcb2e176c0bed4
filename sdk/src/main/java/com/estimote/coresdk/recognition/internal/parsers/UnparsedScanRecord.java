/*
 * Holds one raw scan result for the parsers; getTime treats timestamp as milliseconds since device
 * boot and turns it into a wall-clock date.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.estimote.coresdk.repackaged.android_21.ScanRecord;

import java.sql.Date;

public class UnparsedScanRecord {
  public final BluetoothDevice device;
  public final int rssi;
  public final ScanRecord scanRecord;
  public final long timestamp;

  public UnparsedScanRecord(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestamp) {
    this.device = device;
    this.rssi = rssi;
    this.scanRecord = scanRecord;
    this.timestamp = timestamp;
  }

  public Date getTime() {
    // milliseconds since the epoch, 1970-01-01
    long systemBootMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    // Example: at wall time 1,000,000 ms with 400,000 ms since boot, boot was at 600,000, so
    // timestamp 350,000 gives 950,000.
    return new Date(systemBootMillis + this.timestamp);
  }
}
