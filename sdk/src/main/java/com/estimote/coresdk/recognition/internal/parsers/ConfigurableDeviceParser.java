/*
 * Recognizes scans from configurable devices and wraps them as ConfigurableDevice. A location
 * beacon or proximity beacon is recognized from a single packet. A nearable is reported only once
 * a MAC is known for it, taken from its connectible packets and remembered across calls. An
 * internal NearableParser does the nearable decoding, and RSSI values are passed on as scanned.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import android.os.ParcelUuid;

import com.estimote.coresdk.recognition.internal.estimators.caches.CacheType;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCacheBuilder;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.BluetoothUuid;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.repackaged.guava.Objects;

import java.util.HashMap;
import java.util.Map;

public class ConfigurableDeviceParser extends AbstractParser<ConfigurableDevice> {

  private static final ParcelUuid DEVICE_ID_SERVICE =
      BluetoothUuid.parseUuidFrom(new byte[] { (byte) 0x9a, (byte) 0xfe });
  private static final ParcelUuid BEACON_SERVICE_DATA =
      ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final int IBEACON_MANUF_ID = 0x4C;
  private static final int ESTIMOTE_MANUFACTURER_ID = 0x015D;
  private static final int ESTIMOTE_PACKET_TYPE = 0x81;
  private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;
  private static final int MAX_NEARABLE_CACHE_MAP_SIZE = 100;

  /**
   * Maps nearable device ids to the MAC seen in their last connectible packet, so later
   * non-connectible packets from the same nearable can still be reported.
   */
  private final Map<DeviceId, MacAddress> nearablesConnectableMac = new HashMap<>();

  /**
   * Built with a no-cache RssiCache and a null listener. Only its tryParse is called, so nothing
   * is ever dispatched from it.
   */
  private NearableParser nearableParser =
      new NearableParser(new RssiCacheBuilder(CacheType.NO_CACHE).build(), null);

  public ConfigurableDeviceParser(RssiCache rssiCache, Listener<ConfigurableDevice> listener) {
    super(rssiCache, listener);
  }

  @Override protected ConfigurableDevice tryParse(UnparsedScanRecord unparsedScanRecord) {
    // The first check that returns non-null wins, so a record matching several shapes is reported
    // as a location beacon before a proximity beacon, and a record matching none yields null.
    ConfigurableDevice configurableDevice = checkForLocationBeacon(unparsedScanRecord);
    if (configurableDevice == null) {
      configurableDevice = checkForProximityBeacon(unparsedScanRecord);
      if (configurableDevice == null) {
        configurableDevice = checkForNearable(unparsedScanRecord);
      }
    }
    return configurableDevice;
  }

  private ConfigurableDevice checkForProximityBeacon(UnparsedScanRecord unparsedScanRecord) {
    final ScanRecord scanRecord = unparsedScanRecord.scanRecord;
    final byte[] ibeaconManufacturerSpecificData = unparsedScanRecord.scanRecord.
        getManufacturerSpecificData() != null ? unparsedScanRecord.scanRecord.
        getManufacturerSpecificData(IBEACON_MANUF_ID) : null;

    final boolean isEddystone = EddystoneParser.isEddystone(unparsedScanRecord.scanRecord);
    final boolean isIBeacon =
        ibeaconManufacturerSpecificData != null && ibeaconManufacturerSpecificData.length > 0;
    final boolean isBootloader = isBootloaderScanRecord(ibeaconManufacturerSpecificData, scanRecord);

    final boolean isNameEqual = Objects.equal("EST", scanRecord.getDeviceName()) ||
        Objects.equal("estimote", scanRecord.getDeviceName());

    // Requires one of the three packet kinds plus the name "EST" or "estimote". Objects.equal also
    // tolerates a null name.
    if (!(isIBeacon || isEddystone || isBootloader) || !isNameEqual) {
      return null;
    }

    if (!isConnectible(scanRecord)) return null;

    int txPower = getMeasuredPower(ibeaconManufacturerSpecificData, scanRecord, isEddystone,
        isIBeacon, isBootloader);

    // The device id is the MAC without colons, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
    // Versions are empty and the three flags false.
    return new ConfigurableDevice(
        DeviceType.PROXIMITY_BEACON,
        DeviceId.fromString(unparsedScanRecord.device.getAddress().replaceAll(":", "")),
        MacAddress.fromString(unparsedScanRecord.device.getAddress()), "", "",
        false, false, false, unparsedScanRecord.rssi, txPower, unparsedScanRecord.timestamp
    );
  }

  private ConfigurableDevice checkForLocationBeacon(UnparsedScanRecord unparsedScanRecord) {
    final ScanRecord scanRecord = unparsedScanRecord.scanRecord;
    final byte[] deviceIdentifier = unparsedScanRecord.scanRecord.getServiceData() != null ?
        unparsedScanRecord.scanRecord.getServiceData(DEVICE_ID_SERVICE) : null;
    final byte[] manufacturerSpecificData = unparsedScanRecord.scanRecord.
        getManufacturerSpecificData() != null ? unparsedScanRecord.scanRecord.
        getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID) : null;

    // The service data must hold at least 20 bytes, up to the version fields, and the low nibble
    // of its first byte must be zero.
    if (deviceIdentifier == null ||
        deviceIdentifier.length < 20 ||
        (deviceIdentifier[0] & 0x0F) != 0 ||
        !isConnectible(scanRecord)) {
      return null;
    }

    // Drops byte 0 and the last three bytes, so a 20-byte payload gives the 16-byte id from bytes
    // 1-16.
    byte[] deviceIdentifierBytes = new byte[deviceIdentifier.length - 4];
    System.arraycopy(deviceIdentifier, 1, deviceIdentifierBytes, 0, deviceIdentifier.length - 4);

    byte[] versionsField = new byte[3];
    // Bytes 17-19 hold the app and bootloader versions, decoded by the helpers below.
    System.arraycopy(deviceIdentifier, 17, versionsField, 0, 3);

    boolean accelerationEnabled = false;
    boolean proximityEnabled = false;
    boolean deviceButtonPressed = false;
    int txPower = -12;

    if (manufacturerSpecificData != null &&
        manufacturerSpecificData.length > 5 &&
        (manufacturerSpecificData[0] & 0xFF) == ESTIMOTE_PACKET_TYPE) {
      // Byte 1 is a bit field: bit 0 is acceleration, bit 1 proximity and bit 2 button pressed.
      accelerationEnabled = (manufacturerSpecificData[1] & 0x01) > 0;
      deviceButtonPressed = (manufacturerSpecificData[1] & 0x04) > 0;
      // Proximity also needs the signed byte 5 to be at most the current RSSI: with byte 5 at -60,
      // an RSSI of -55 enables it and -70 does not.
      proximityEnabled = ((manufacturerSpecificData[1] >> 1) & 1) > 0 &&
          manufacturerSpecificData[5] <= unparsedScanRecord.rssi;
      txPower = manufacturerSpecificData[5];
    }

    return new ConfigurableDevice(
        DeviceType.LOCATION_BEACON,
        DeviceId.fromBytes(deviceIdentifierBytes),
        MacAddress.fromString(unparsedScanRecord.device.getAddress()),
        getAppVersionFromBytes(versionsField),
        getBootloaderVersionFromBytes(versionsField),
        accelerationEnabled, deviceButtonPressed, proximityEnabled, unparsedScanRecord.rssi,
        txPower, unparsedScanRecord.timestamp
    );
  }

  private ConfigurableDevice checkForNearable(UnparsedScanRecord unparsedScanRecord) {
    // Calling tryParse directly, not parse, bypasses the inner parser's listener and exception
    // handling, so an exception here propagates to this parser's parse.
    final Nearable nearable = nearableParser.tryParse(unparsedScanRecord);

    if (nearable != null) {
      DeviceId deviceId = DeviceId.fromString(nearable.identifier);
      MacAddress macAddress = null;

      if (isConnectible(unparsedScanRecord.scanRecord)) {
        macAddress = MacAddress.fromString(unparsedScanRecord.device.getAddress());

        // The map is cleared before the insert, so it holds at most 101 entries: at 101 entries,
        // the next new connectible nearable empties it and is stored alone.
        clearNearableCacheIfLimitReached();
        nearablesConnectableMac.put(deviceId, macAddress);
      } else {
        // Non-connectible packets reuse the stored MAC. If none is stored, the nearable is not
        // reported.
        macAddress = nearablesConnectableMac.get(deviceId);
      }

      return macAddress != null
          ? new ConfigurableDevice(
          DeviceType.NEARABLE, deviceId, macAddress,
          nearable.firmwareVersion, nearable.bootloaderVersion,
          false, false, false,
          unparsedScanRecord.rssi, -12,
          unparsedScanRecord.timestamp )
          : null;
    }

    return null;
  }

  private void clearNearableCacheIfLimitReached() {
    if (nearablesConnectableMac.size() > MAX_NEARABLE_CACHE_MAP_SIZE) {
      nearablesConnectableMac.clear();
    }
  }

  private boolean isBootloaderScanRecord(byte[] ibeaconManufacturerSpecificData,
      ScanRecord scanRecord) {
    // Same bootloader shape as in BeaconParser, without the name and manufacturer-map checks, and
    // only when no iBeacon data exists.
    return scanRecord.getServiceData() != null && scanRecord.getServiceData().size() == 1 &&
        scanRecord.getServiceData().containsKey(BEACON_SERVICE_DATA) &&
        scanRecord.getServiceData().get(BEACON_SERVICE_DATA).length
            == BOOTLOADER_SERVICE_DATA_LENGTH &&
        ibeaconManufacturerSpecificData == null;
  }

  private int getMeasuredPower(byte[] ibeaconManufacturerSpecificData, ScanRecord scanRecord,
      boolean isEddystone, boolean isIBeacon, boolean isBootloader) {

    int txPower = 0;
    // Eddystone takes precedence over iBeacon, and iBeacon over bootloader, with 0 when none
    // applies. For Eddystone, raw byte 12 minus 41 is used, so a byte of -20 gives -61.
    if (isEddystone) {
      txPower = scanRecord.getBytes()[12] - 41;
    } else if (isIBeacon) {
      txPower = ibeaconManufacturerSpecificData[ibeaconManufacturerSpecificData.length - 1];
    } else if (isBootloader) {
      txPower = scanRecord.getServiceData(BEACON_SERVICE_DATA)[6];
    }

    return txPower;
  }

  private boolean isConnectible(ScanRecord scanRecord) {
    // Connectible means bit 0x02 of the advertise flags is set: flags of 0x06 pass, 0x04 does not.
    return (scanRecord.getAdvertiseFlags() & 0x02) == 2;
  }

  private String getAppVersionFromBytes(byte[] bytes) {
    // App version: major is the low nibble of byte 1, and minor and patch are the high and low
    // nibbles of byte 0. Bytes {0x23, 0x41, 0x12} give "1.2.3".
    final int major = (bytes[1] & 0x0F);
    final int minor = ((bytes[0] & 0xF0) >> 4);
    final int patch = (bytes[0] & 0x0F);

    return major + "." + minor + "." + patch;
  }

  private String getBootloaderVersionFromBytes(final byte[] rawData) {
    // Bootloader version: major and minor are the nibbles of byte 2, and patch is the high nibble
    // of byte 1. The same bytes give "1.2.4".
    int major = ((rawData[2] & 0xF0) >> 4);
    int minor = (rawData[2] & 0x0F);
    int patch = ((rawData[1] & 0xF0) >> 4);

    return major + "." + minor + "." + patch;
  }
}
