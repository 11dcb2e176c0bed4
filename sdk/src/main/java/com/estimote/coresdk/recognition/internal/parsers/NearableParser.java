/*
 * Decodes 20-byte manufacturer-specific advertisements into Nearable packets. isNearable gates on
 * that exact length and on the record carrying empty service data. parseNearable then rejects any
 * protocol version other than 1 and passes fixed byte offsets to small stateless decoders. Bytes
 * 1–8 form a hex id that also yields a BeaconRegion. Some bytes serve more than one decoder: byte
 * 12 is split between temperature and voltage, byte 13 between voltage, motion and the idle/stress
 * flag, and byte 19 between firmware state and broadcasting power.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.Nearable.BatteryLevel;
import com.estimote.coresdk.recognition.packets.Nearable.FirmwareState;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NearableParser extends AbstractParser<Nearable> {

  /**
   * Returned by the version decoders for any byte value they don't map.
   */
  public static final String UNKNOWN = "Unknown";

  private static final int ESTIMOTE_MANUFACTURER_ID = 0x015D;

  /**
   * isNearable accepts only this exact length, which keeps every fixed index up to 19 in
   * parseNearable in range.
   */
  private static final int MANUFACTURER_SPECIFIC_DATA_LENGTH = 20;

  /**
   * Twenty-eight characters; parseRegion appends the first 8 hex digits of the id to form a full
   * 36-character UUID string.
   */
  private static final String UUID_STATIC_PART = "d0d3fa86-ca76-45ec-9bd9-6af4";

  public NearableParser(RssiCache rssiCache, Listener<Nearable> listener) {
    super(rssiCache, listener);
  }

  @Override protected Nearable tryParse(UnparsedScanRecord unparsedScanRecord) {
    return parseNearable(unparsedScanRecord.scanRecord, unparsedScanRecord.rssi, unparsedScanRecord.getTime());
  }

  private Nearable parseNearable(ScanRecord scanRecord, int rssi, Date lastSeen) {
    if (!isNearable(scanRecord)) {
      return null;
    }

    byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID);

    // Only protocol version 1 is parsed.
    byte protocolVersion = manufacturerSpecificData[0];
    if (protocolVersion != 1) {
        return null;
    }

    // Eight bytes give 16 lowercase hex characters, which parseRegion later splits 8/4/4.
    String id = ByteString.of(manufacturerSpecificData, 1, 8).hex();

    BeaconRegion region = parseRegion(id);
    FirmwareState firmwareState = parseFirmwareState(manufacturerSpecificData[19]);
    String hardwareVersion = parseHardwareVersion(manufacturerSpecificData[9]);
    String firmwareVersion = parseFirmwareVersion(manufacturerSpecificData[10]);
    String bootloaderVersion = parseBootloaderVersion(manufacturerSpecificData[10]);
    double temperature = parseTemperature(manufacturerSpecificData);
    boolean isMoving = parseMotionState(manufacturerSpecificData[13]);
    double x = parseAcceleration(manufacturerSpecificData[14]);
    double y = parseAcceleration(manufacturerSpecificData[15]);
    double z = parseAcceleration(manufacturerSpecificData[16]);
    long currentMotionStateDuration = parseMotionStateDuration(manufacturerSpecificData[17]);
    long lastMotionStateDuration = parseMotionStateDuration(manufacturerSpecificData[18]);

    // Only one of the two voltages is non-zero, chosen by the top bit of byte 13, and batteryLevel
    // reads only the idle one, so a frame carrying a stress reading yields UNKNOWN.
    BatteryLevel batteryLevel = batteryLevel(parseIdleBatteryVoltage(manufacturerSpecificData),
                                             parseStressBatteryVoltage(manufacturerSpecificData));
    BroadcastingPower broadcastingPower = parseBroadcastingPower(manufacturerSpecificData[19]);

    return new Nearable(id, region, firmwareState, hardwareVersion, firmwareVersion, bootloaderVersion, temperature,
                        lastSeen, rssi, isMoving, x, y, z, currentMotionStateDuration, lastMotionStateDuration,
                        batteryLevel, broadcastingPower);
  }

  public static boolean isNearable(ScanRecord scanRecord) {
    // Nearable frames must carry no service data, so a record with any service data, such as a
    // mirror frame, is rejected here.
    return scanRecord != null
           && scanRecord.getServiceData() != null
           && scanRecord.getServiceData().size() == 0
           && scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID) != null
           && scanRecord.getManufacturerSpecificData(ESTIMOTE_MANUFACTURER_ID).length == MANUFACTURER_SPECIFIC_DATA_LENGTH;
  }

  private BeaconRegion parseRegion(String id) {
    String regionName = "nearable-" + id;

    // Example: id "0123456789abcdef" gives a UUID ending in "01234567", major 0x89ab = 35243 and
    // minor 0xcdef = 52719.
    UUID regionUUID = UUID.fromString(UUID_STATIC_PART + id.substring(0, 8));
    int regionMajor = Integer.parseInt(id.substring(8, 12), 16);
    int regionMinor = Integer.parseInt(id.substring(12), 16);

    return new BeaconRegion(regionName, regionUUID, regionMajor, regionMinor);
  }

  private double parseTemperature(byte[] manufacturerSpecificData) {
    // Takes the low 12 bits of the little-endian word at bytes 11–12 and shifts them left by 4, so
    // bit 11 lands on bit 15 as a sign bit of an 8.8 fixed-point value. For example, word 0x0190
    // becomes 0x1900, which gives 25.0, and word 0x0F00 becomes 0xF000, which gives (0x7000 -
    // 32768) / 256 = -16.0.
    int rawTemperature = ((((manufacturerSpecificData[12] & 0xFF) << 8) + (manufacturerSpecificData[11] & 0xFF)) & 0xFFF) << 4;
    double realTemperature;

    if ((rawTemperature & 0x8000) == 0) {
      realTemperature = (rawTemperature & 0xFFFF) / 256.0;
      // Rounding to three decimals goes up (ceil) here and down (floor) in the negative branch, so
      // both round away from zero.
      realTemperature = Math.ceil(realTemperature * 1000) / 1000;
    } else {
      realTemperature = ((rawTemperature & 0x7FFF) - 32768) / 256.0;
      realTemperature = Math.floor(realTemperature * 1000) / 1000;
    }

    return realTemperature;
  }

  private double parseAcceleration(byte acceleration) {
    // A signed byte scaled by 15.625, so raw values -128..127 map to -2000.0..1984.375.
    return acceleration * 15.625;
  }

  private double parseIdleBatteryVoltage(byte[] manufacturerSpecificData) {
    if ((manufacturerSpecificData[13] & 0x80) != 0) {
      return 0.0;
    } else {
      return countRealVoltage(manufacturerSpecificData);
    }
  }

  private double parseStressBatteryVoltage(byte[] manufacturerSpecificData) {
    if ((manufacturerSpecificData[13] & 0x80) == 0) {
      return 0.0;
    } else {
      return countRealVoltage(manufacturerSpecificData);
    }
  }

  private double countRealVoltage(byte[] manufacturerSpecificData) {
    // Drops the low 4 bits of the little-endian word at bytes 12–13 and keeps 10 bits. This uses
    // byte 12's upper nibble, which temperature leaves out, and excludes byte 13's top two bits,
    // which hold the motion and idle/stress flags.
    int bat = (((manufacturerSpecificData[13] & 0xFF) << 8) + (manufacturerSpecificData[12] & 0xFF)) >>> 4;
    bat = bat & 0x03FF;

    double realVoltage = 3.5999999999999996 * bat / 1023;

    // Rounds to three decimals; a raw value of 0x3FF gives 3.6.
    return Math.round(realVoltage * 1000) / 1000.0;
  }

  private BatteryLevel batteryLevel(double idleVoltage, double stressVoltage) {
    BatteryLevel batteryLevel;

    // Idle voltage thresholds: 2.95 V and above is HIGH, 2.7 V up to 2.95 V is MEDIUM, any
    // positive value below that is LOW, and 0.0 is UNKNOWN.
    if (idleVoltage >= 2.95) {
      batteryLevel = BatteryLevel.HIGH;
    } else if (idleVoltage < 2.95 && idleVoltage >= 2.7) {
      batteryLevel = BatteryLevel.MEDIUM;
    } else if (idleVoltage > 0) {
      batteryLevel = BatteryLevel.LOW;
    } else {
      batteryLevel = BatteryLevel.UNKNOWN;
    }

    return batteryLevel;
  }

  private FirmwareState parseFirmwareState(byte state) {
    FirmwareState firmwareState;

    // Bit 6 of byte 19 set means APP; the low nibble of the same byte separately encodes
    // broadcasting power.
    if ((state & 0x40) == 64) {
      firmwareState = FirmwareState.APP;
    } else {
      firmwareState = FirmwareState.BOOTLOADER;
    }

    return firmwareState;
  }

  private String parseHardwareVersion(byte hardware) {
    switch (hardware) {
      case 0x1:
        return "D3.2";
      case 0x2:
        return "D3.3";
      case 0x3:
        return "D3.4";
      case 0x4:
        return "SB0";
      default:
        return UNKNOWN;
    }
  }

  private String parseFirmwareVersion(byte firmware) {
    switch (firmware) {
      // Bytes are signed, so -127 and -126 match raw 0x81 and 0x82.
      case -127:
        return "SA1.0.0";
      case -126:
        return "SA1.0.1";
      default:
        return UNKNOWN;
    }
  }

  private String parseBootloaderVersion(byte bootloader) {
    switch (bootloader) {
      case 0x1:
        return "SB1.0.0";
      default:
        return UNKNOWN;
    }
  }

  private BroadcastingPower parseBroadcastingPower(byte power) {
    // Only the low nibble selects the level, so codes 8–15 fall through to the default.
    switch ((byte)(power & 0x0F)) {
      case 0x0:
        return BroadcastingPower.LEVEL_1;
      case 0x1:
        return BroadcastingPower.LEVEL_2;
      case 0x2:
        return BroadcastingPower.LEVEL_3;
      case 0x3:
        return BroadcastingPower.LEVEL_7;
      case 0x4:
        return BroadcastingPower.LEVEL_5;
      case 0x5:
        return BroadcastingPower.LEVEL_6;
      case 0x6:
        return BroadcastingPower.LEVEL_4;
      case 0x7:
        return BroadcastingPower.LEVEL_8;
      default:
        /* we unfortunately don't know Nearable's broadcasting power
         * but for now LEVEL_4 is pretty good guess */
        return BroadcastingPower.LEVEL_4;
    }
  }

  private long parseMotionStateDuration(byte sinceLastMotionState) {
    // The top two bits pick the unit and the low six the count: 0 is seconds, 1 minutes, 2 hours,
    // and 3 is days below 32 or weeks of (count - 32) from 32 up. For example, 0x85 is type 2,
    // count 5, giving 18000 s, and 0xE3 is type 3, count 35, giving 3 weeks = 1814400 s.
    int amountType = (sinceLastMotionState >>> 6) & 0x03;
    int amount = sinceLastMotionState & 0x3F;
    long seconds;
    if (amountType == 0) {
      seconds = amount;
    } else if (amountType == 1) {
      seconds = TimeUnit.MINUTES.toSeconds(amount);
    } else if (amountType == 2) {
      seconds = TimeUnit.HOURS.toSeconds(amount);
    } else {
      if (amount < 32) {
        seconds = TimeUnit.DAYS.toSeconds(amount);
      } else {
        seconds = TimeUnit.DAYS.toSeconds(amount - 32) * 7L;
      }
    }

    return seconds;
  }

  private boolean parseMotionState(byte state) {
    // Reads bit 6 of byte 13; the top bit of the same byte is read separately as the idle/stress
    // voltage flag.
    return (state & 0x40) == 64;
  }
}
