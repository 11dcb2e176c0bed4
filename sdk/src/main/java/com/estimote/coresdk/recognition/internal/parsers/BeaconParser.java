/*
 * Builds Beacon packets from two advertisement shapes and returns null for anything else. A
 * bootloader-style record yields the fixed Estimote proximity UUID with major and minor set to -1.
 * An iBeacon-format manufacturer record is decoded into UUID, major, minor and tx power. In both
 * cases the RSSI is smoothed through the inherited rssiCache, and the MAC comes from the scanning
 * device.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class BeaconParser extends AbstractParser<Beacon> {

  private static final ParcelUuid BEACON_SERVICE_DATA =
      ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final int APPLE_MANUFACTURER_ID = 0x4C;
  private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 23;
  private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;

  public BeaconParser(RssiCache rssiCache, Listener<Beacon> listener) {
    super(rssiCache, listener);
  }

  @Override public Beacon tryParse(UnparsedScanRecord unparsedScanRecord) {

    final ScanRecord scanRecord = unparsedScanRecord.scanRecord;

    // The bootloader case needs the name "estimote", a manufacturer map that is present but empty,
    // and exactly one service data entry, keyed by BEACON_SERVICE_DATA and exactly 7 bytes long.
    if ("estimote".equals(scanRecord.getDeviceName())
        && scanRecord.getManufacturerSpecificData() != null
        && scanRecord.getManufacturerSpecificData().size() == 0
        && scanRecord.getServiceData().size() == 1
        && scanRecord.getServiceData().containsKey(BEACON_SERVICE_DATA)
        && scanRecord.getServiceData().get(BEACON_SERVICE_DATA).length
        == BOOTLOADER_SERVICE_DATA_LENGTH) {
      // Byte 6 is read as a signed byte, so 0xC5 gives -59.
      int txPower = scanRecord.getServiceData(BEACON_SERVICE_DATA)[6];

      return new Beacon(
          EstimoteBeacons.ESTIMOTE_PROXIMITY_UUID,
          MacAddress.fromString(unparsedScanRecord.device.getAddress()),
          -1, -1, txPower, smoothRssi(unparsedScanRecord),
          unparsedScanRecord.getTime());
    } else if (scanRecord.getManufacturerSpecificData() != null &&
        scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID) != null &&
        scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID).length
        == MANUFACTURER_SPECIFIC_DATA_LENGTH &&
        scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID)[0]
        == 0x02 &&
        scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID)[1]
        == 0x15) {
      byte[] rawData = scanRecord.getManufacturerSpecificData(APPLE_MANUFACTURER_ID);

      // Layout of the 23-byte record: bytes 0-1 are the header checked above, 2-17 the UUID, 18-19
      // major, 20-21 minor and 22 tx power.
      byte[] rawProximityUUID = Arrays.copyOfRange(rawData, 2, 18);
      byte[] rawMajor = Arrays.copyOfRange(rawData, 18, 20);
      byte[] rawMinor = Arrays.copyOfRange(rawData, 20, 22);
      int txPower = rawData[rawData.length - 1];

      ByteBuffer uuidByteBuffer = ByteBuffer.wrap(rawProximityUUID);
      // ByteBuffer reads big-endian by default, so the first UUID byte becomes the most
      // significant.
      UUID proximityUUID = new UUID(uuidByteBuffer.getLong(), uuidByteBuffer.getLong());

      // Major and minor are big-endian unsigned 16-bit values: bytes 0x01, 0x02 give 1*256+2 =
      // 258, and 0xFF, 0xFF give 65535.
      int major = unsignedByteToInt(rawMajor[0]) * 256 + unsignedByteToInt(rawMajor[1]);
      int minor = unsignedByteToInt(rawMinor[0]) * 256 + unsignedByteToInt(rawMinor[1]);

      return new Beacon(proximityUUID, MacAddress.fromString(unparsedScanRecord.device.getAddress()),
          major, minor, txPower, smoothRssi(unparsedScanRecord), unparsedScanRecord.getTime());
    }

    return null;
  }

  /**
   * Depends on rssiCache being non-null; otherwise the exception is caught in parse and the record
   * is dropped.
   */
  private int smoothRssi(UnparsedScanRecord unparsedScanRecord) {
    return rssiCache.getEstimatedRssiForDevice(unparsedScanRecord.device,
        unparsedScanRecord.rssi, unparsedScanRecord.timestamp);
  }

  private int unsignedByteToInt(byte b) {
    return b & 0xFF;
  }
}
