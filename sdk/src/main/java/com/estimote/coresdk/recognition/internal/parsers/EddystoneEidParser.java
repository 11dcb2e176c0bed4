/*
 * Recognizes Eddystone EID frames and builds EddystoneEIDFrame packets from fixed offsets in the
 * raw advertisement bytes, passing the RSSI on unsmoothed. A record qualifies only if isEddystone
 * and then isEidPacket accept it.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.UUID;

public class EddystoneEidParser extends AbstractParser<EddystoneEIDFrame> {

  private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
      new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

  public EddystoneEidParser(RssiCache rssiCache, Listener<EddystoneEIDFrame> listener) {
    super(rssiCache, listener);
  }

  @Override protected EddystoneEIDFrame tryParse(UnparsedScanRecord unparsedScanRecord) {
    return parseEddystoneEid(unparsedScanRecord.device, unparsedScanRecord.rssi,
        unparsedScanRecord.scanRecord, unparsedScanRecord.timestamp);
  }

  @SuppressWarnings("WeakerAccess")
  public EddystoneEIDFrame parseEddystoneEid(BluetoothDevice device, int rssi,
      ScanRecord scanRecord, long timestamp) {
    // isEddystone runs first, so isEidPacket only reads raw bytes of non-null Eddystone records.
    if (!isEddystone(scanRecord) || !isEidPacket(scanRecord)) {
      return null;
    }

    // Byte 12 is passed as a signed value, and the 8 bytes at offsets 13-20 become the frame's
    // ByteString.
    return new EddystoneEIDFrame(
        MacAddress.fromString(device.getAddress()),
        scanRecord.getBytes()[12], rssi, ByteString.of(scanRecord.getBytes(), 13, 8));
  }

  public boolean isEddystone(ScanRecord scanRecord) {
    return scanRecord != null
        && scanRecord.getServiceUuids() != null
        && scanRecord.getServiceUuids().contains(EDDYSTONE_SERVICE_UUID)
        && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID) != null
        && scanRecord.getServiceData(EDDYSTONE_SERVICE_UUID).length > 0;
  }

  public boolean isEidPacket(ScanRecord scanRecord) {
    // Only the high nibble of raw byte 11 is compared, so 0x30 through 0x3F all count as EID
    // packets.
    return (scanRecord.getBytes()[11] & 0xF0) == 0x30;
  }
}
