/*
 * Feeds hand-built advertisements to the scan-record parsers and checks the packets they give
 * their listener, which here collects them in found in arrival order. record turns a hex string
 * into an UnparsedScanRecord, ibeacon wraps a UUID and major/minor in the iBeacon manufacturer
 * structure, and cache gives a running-average RSSI cache; these are public so ResolversTest can
 * reuse them. The tests cover iBeacons and bootloader beacons, the parser chain, configurable
 * location beacons and nearables, and mirrors.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;

import com.estimote.coresdk.recognition.internal.estimators.caches.CacheType;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCacheBuilder;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.DeviceType;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

  // Manufacturer data 0x015D: protocol 1, sticker id, D3.4, SA1.0.0, 127 C, 3.6 V idle, x/y/z, 2 min, 2 weeks, APP, power code 3.
  public static final String NEARABLE = "17ff5d01 01 3d8a2f5b7c19e4a0 03 81 f0f7 3f 40c001 42 e2 43";
  /**
   * A 16-byte device id in hex, reused as the identifier of location beacons and mirrors.
   */
  static final String ID = "0123456789abcdef0123456789abcdef";
  private final List<Object> found = new ArrayList<>();
  /**
   * Times are on the elapsed-realtime clock, the base the scan records carry; the parsers turn
   * them into dates.
   */
  private final long t = SystemClock.elapsedRealtime();

  /**
   * Takes the UUID as 32 hex digits and major and minor together as 8, and adds the fixed header
   * and the trailing power byte the tests expect as -59.
   */
  public static String ibeacon(String uuid, String majorMinor) {
    return "1aff4c00 0215" + uuid + majorMinor + "c5";
  }

  public static UnparsedScanRecord record(String mac, int rssi, long time, String hex) {
    // Spaces are only for reading and are stripped before the hex is parsed.
    byte[] bytes = HexFormat.of().parseHex(hex.replace(" ", ""));
    return new UnparsedScanRecord(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), rssi,
        ScanRecord.parseFromBytes(bytes), time);
  }

  public static RssiCache cache() {
    return new RssiCacheBuilder(CacheType.RUNNING_AVERAGE).build();
  }

  private <T> AbstractParser.Listener<T> add() {
    return (packet, timestamp) -> found.add(packet);
  }

  @Test public void beaconsAndBootloaderBeacons() {
    BeaconParser parser = new BeaconParser(cache(), add());
    String mac = "D0:D3:FA:86:CA:76";
    parser.parse(record(mac, -60, t, "020106" + ibeacon("d0d3fa86ca7645ec9bd96af4a1b2c3d4", "0102ff01")));
    // Same MAC twice, one second apart: the second packet carries -65, the running average of -60
    // and -70.
    parser.parse(record(mac, -70, t + 1000, "020106" + ibeacon("d0d3fa86ca7645ec9bd96af4a1b2c3d4", "0102ff01")));
    // Named "estimote", one 7-byte service data entry under 0x180A, tx power last.
    parser.parse(record("C1:A2:B3:C4:D5:E6", -80, t, "020106 0909657374696d6f7465 0a160a18 010203040506f4"));
    // The bootloader entry is third because each of the two iBeacon sightings produced a packet
    // before it.
    Beacon first = (Beacon) found.get(0), beacon = (Beacon) found.get(1), boot = (Beacon) found.get(2);
    assertEquals(UUID.fromString("d0d3fa86-ca76-45ec-9bd9-6af4a1b2c3d4"), beacon.getProximityUUID());
    assertEquals(MacAddress.fromString(mac), beacon.getMacAddress());
    assertEquals(258, beacon.getMajor());
    assertEquals(65281, beacon.getMinor());
    assertEquals(-59, beacon.getMeasuredPower());
    assertEquals(-65, beacon.getRssi());
    // The bootloader beacon gets the Estimote UUID and -1 for major and minor; its RSSI is its own
    // single reading, untouched by the other device's average.
    assertEquals(EstimoteBeacons.ESTIMOTE_PROXIMITY_UUID, boot.getProximityUUID());
    assertEquals(-1, boot.getMajor());
    assertEquals(-1, boot.getMinor());
    assertEquals(-12, boot.getMeasuredPower());
    assertEquals(-80, boot.getRssi());
    // Both seen at the same moment since boot: both dated now.
    assertEquals(first.getTimestamp().getTime(), boot.getTimestamp().getTime(), 1000);
  }

  @Test public void chainRunsEveryParserOnEveryRecord() {
    ParsersChain chain = new ParsersChain(6);
    chain.addParser(new BeaconParser(cache(), add()));
    chain.addParser(new SecureBeaconParser(cache(), add()));
    chain.addParser(new ConfigurableDeviceParser(cache(), add()));
    chain.addParser(new EddystoneEidParser(cache(), add()));
    chain.addParser(new MirrorParser(cache(), add()));
    chain.addParser(new NearableParser(cache(), add()));
    // A connectable iBeacon named "EST" is a beacon and a configurable proximity beacon.
    chain.process(record("D0:D3:FA:86:CA:76", -60, t,
        "020106 0409455354" + ibeacon("b9407f30f5f8466eaff925556b57fe6d", "00010002")));
    // Of the six parsers only two accept this record, and found keeps the order they were added
    // in: the iBeacon from BeaconParser, then the configurable device.
    assertEquals(2, found.size());
    assertEquals(1, ((Beacon) found.get(0)).getMajor());
    ConfigurableDevice device = (ConfigurableDevice) found.get(1);
    assertEquals(DeviceType.PROXIMITY_BEACON, device.type);
    // A proximity beacon's device id is its MAC in lower-case hex without separators, and its tx
    // power is the iBeacon's measured power.
    assertEquals("d0d3fa86ca76", device.deviceId.toHexString());
    assertEquals(-59, (int) device.txPower);
  }

  @Test public void configurableLocationBeaconsAndNearables() {
    ConfigurableDeviceParser parser = new ConfigurableDeviceParser(cache(), add());
    // Service data followed by manufacturer data make one location beacon; the versions, flags and
    // tx power asserted below all come from this record.
    parser.parse(record("D0:00:00:00:00:01", -60, t, "020106 17169afe 00" + ID + "214312 09ff5d01 8103000000ba"));
    ConfigurableDevice location = (ConfigurableDevice) found.get(0);
    assertEquals(DeviceType.LOCATION_BEACON, location.type);
    assertEquals(ID, location.deviceId.toHexString());
    assertEquals("3.2.1", location.appVersion);
    assertEquals("1.2.4", location.bootloaderVersion);
    assertTrue(location.isShaken);
    assertFalse(location.isButtonPressed);
    assertTrue(location.isClose);
    assertEquals(-70, (int) location.txPower);

    // A connectable sighting keeps the MAC for later non-connectable ones of the same sticker.
    parser.parse(record("C0:00:00:00:00:01", -70, t, "020106" + NEARABLE));
    // A non-connectable sighting of the sticker already seen is reported with the MAC of the
    // connectable sighting, not its own.
    parser.parse(record("E0:00:00:00:00:02", -70, t, "020104" + NEARABLE));
    // A different sticker with no connectable sighting before it is not reported, so found holds
    // three packets: the location beacon and two nearables.
    parser.parse(record("E0:00:00:00:00:03", -70, t, "020104" + NEARABLE.replace("3d8a", "4d8a")));
    assertEquals(3, found.size());
    ConfigurableDevice nearable = (ConfigurableDevice) found.get(2);
    assertEquals(DeviceType.NEARABLE, nearable.type);
    assertEquals("3d8a2f5b7c19e4a0", nearable.deviceId.toHexString());
    assertEquals(MacAddress.fromString("C0:00:00:00:00:01"), nearable.macAddress);
    assertEquals("SA1.0.0", nearable.appVersion);

    // Service data that stops before the version fields is no location beacon; manufacturer data
    // that stops before byte 5 leaves the default tx power.
    assertNull(parser.tryParse(record("D0:00:00:00:00:01", -60, t, "020106 0a169afe 00112233445566")));
    parser.parse(record("D0:00:00:00:00:01", -60, t, "020106 17169afe 00" + ID + "214312 08ff5d01 8103000000"));
    assertEquals(-12, (int) ((ConfigurableDevice) found.get(3)).txPower);
  }

  @Test public void mirrors() {
    MirrorParser parser = new MirrorParser(cache(), add());
    // The same mirror frame twice: with one more byte at the end access control is off, and the
    // shorter record reports it on.
    parser.parse(record("D0:00:00:00:00:01", -70, t, "020106 16169afe 06" + ID + "c4 00"));
    parser.parse(record("D0:00:00:00:00:02", -70, t, "020106 15169afe 06" + ID + "c4"));
    Mirror mirror = (Mirror) found.get(0);
    assertEquals(ID, mirror.deviceId.toHexString());
    assertEquals(MacAddress.fromString("D0:00:00:00:00:01"), mirror.macAddress);
    // Measured power comes from the frame and RSSI from the sighting, so the two differ.
    assertEquals(-60, mirror.measuredPower);
    assertEquals(-70, mirror.rssi);
    assertFalse(mirror.accessControl);
    assertTrue(((Mirror) found.get(1)).accessControl);
    // A service data structure with no payload is not a mirror.
    assertFalse(MirrorParser.isMirror(record("D0:00:00:00:00:03", -70, t, "020106 03169afe").scanRecord));
  }
}
