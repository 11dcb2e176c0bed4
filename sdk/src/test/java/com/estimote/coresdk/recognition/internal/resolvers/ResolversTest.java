/*
 * Runs secure-beacon, nearable and Eddystone EID resolution against the local cloud stub: each
 * parser's listener hands its packet to a resolver, which asks the stub and later passes the
 * finished packet to resolved. Answers arrive asynchronously, so the tests wait with
 * InternalEstimoteCloudTest.await and count the requests the stub recorded. Some tests break a
 * store in the stub's JSON state to force an error answer, restore it in a finally block, and
 * check what the resolver delivers on failure and whether it asks again.
 */
package com.estimote.coresdk.recognition.internal.resolvers;

import static android.os.Looper.getMainLooper;
import static com.estimote.coresdk.recognition.internal.parsers.ParsersTest.cache;
import static com.estimote.coresdk.recognition.internal.parsers.ParsersTest.ibeacon;
import static com.estimote.coresdk.recognition.internal.parsers.ParsersTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloudTest;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.recognition.internal.parsers.EddystoneEidParser;
import com.estimote.coresdk.recognition.internal.parsers.NearableParser;
import com.estimote.coresdk.recognition.internal.parsers.ParsersTest;
import com.estimote.coresdk.recognition.internal.parsers.SecureBeaconParser;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.stubs.CloudStub;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ResolversTest {

  private CloudStub stub;
  private static final String MAC = "D0:D3:FA:86:CA:76";
  private final List<Object> resolved = new ArrayList<>();

  @Before public void setUp() throws Exception {
    stub = InternalEstimoteCloudTest.stub();
    EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "app-1", "token-1");
  }

  /**
   * Counts the stub's recorded requests with exactly this method and path, so a repeated look-up
   * shows as a count above one.
   */
  private long requests(String method, String path) {
    return stub.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path)).count();
  }

  @Test public void secureBeaconsResolveAndA404IsCached() throws Exception {
    SecureUuidResolver resolver = new SecureUuidResolver();
    SecureBeaconParser parser = new SecureBeaconParser(cache(),
        (beacon, time) -> resolver.tryToResolve(beacon, resolved::add));
    // The resolved beacon takes UUID, major and minor from the stub's answer and keeps the MAC and
    // RSSI of the sighting.
    parser.parse(record(MAC, -60, 0, ibeacon("d0d3fa86ca7645ec9bd96af4a1b2c3d4", "00010002")));
    InternalEstimoteCloudTest.await(() -> resolved.size() == 1);
    Beacon beacon = (Beacon) resolved.get(0);
    assertEquals(UUID.fromString("B9407F30-F5F8-466E-AFF9-25556B57FE6D"), beacon.getProximityUUID());
    assertEquals(100, beacon.getMajor());
    assertEquals(7, beacon.getMinor());
    assertEquals(MacAddress.fromString(MAC), beacon.getMacAddress());
    assertEquals(-60, beacon.getRssi());

    // Major 1, minor 9, the pair in the path counted below: the stub has no such beacon and
    // answers 404.
    String unknown = ibeacon("d0d3fa86ca7645ec9bd96af4a1b2c3d4", "00010009");
    parser.parse(record(MAC, -60, 0, unknown));
    // Wait for the 404's callback to be posted, then run it.
    for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) Thread.sleep(10);
    shadowOf(getMainLooper()).idle();
    // The 404's callback has run, so this repeated sighting is answered from the cache rather than
    // with a new request.
    parser.parse(record(MAC, -60, 0, unknown));
    // Another beacon's answer comes back after any second request for the unknown one.
    parser.parse(record("C1:A2:B3:C4:D5:E6", -60, 0, ibeacon("d0d3fa86ca7645ec9bd96af4a1b2c3d4", "00010002")));
    // The count is checked only after this later answer arrives; one GET means the repeated
    // sighting was served from the cached 404.
    InternalEstimoteCloudTest.await(() -> resolved.size() == 2);
    assertEquals(1, requests("GET", "/v1/beacons/D0D3FA86-CA76-45EC-9BD9-6AF4A1B2C3D4:1:9"));
  }

  @Test public void nearablesGetColorAndTypeAndReportBrokenSensors() throws Exception {
    NearableResolver resolver = new NearableResolver();
    NearableParser parser = new NearableParser(cache(), (nearable, time) -> resolver.tryToResolve(nearable, resolved::add));
    // Sightings are reported with a PATCH to this path, and the stub keeps what they send under
    // the sticker's entry, read at the end.
    String path = "/v1/stickers/3d8a2f5b7c19e4a0";
    // A broken store makes the cloud answer 400; that error is not cached, so the next sighting asks again.
    JsonElement stickers = stub.state().remove("stickers");
    stub.state().addProperty("stickers", "broken");
    try {
      parser.parse(record(MAC, -70, 0, "020104" + ParsersTest.NEARABLE));
      // Waiting on both conditions makes sure the failed request was made and the packet delivered
      // before the store is restored.
      InternalEstimoteCloudTest.await(() -> resolved.size() == 1 && requests("PATCH", path) == 1);
    } finally {
      stub.state().add("stickers", stickers);
    }
    // On the failed look-up the nearable is still delivered, with type UNKNOWN.
    assertEquals(NearableType.UNKNOWN, ((Nearable) resolved.get(0)).type);
    parser.parse(record(MAC, -70, 0, "020104" + ParsersTest.NEARABLE));
    // A second PATCH shows the 400 was not cached.
    InternalEstimoteCloudTest.await(() -> resolved.size() == 2 && requests("PATCH", path) == 2);
    Nearable nearable = (Nearable) resolved.get(1);
    assertEquals(Color.BLUE, nearable.color);
    assertEquals(NearableType.SHOE, nearable.type);
    assertEquals("3d8a2f5b7c19e4a0", nearable.identifier);
    // The region is derived from the identifier 3d8a2f5b7c19e4a0: its first four bytes end the
    // UUID, the next two are the major 0x7c19 and the last two the minor 0xe4a0.
    assertEquals(UUID.fromString("d0d3fa86-ca76-45ec-9bd9-6af43d8a2f5b"), nearable.region.getProximityUUID());
    assertEquals(0x7c19, (int) nearable.region.getMajor());
    assertEquals(0xe4a0, (int) nearable.region.getMinor());
    assertEquals("D3.4", nearable.hardwareVersion);
    assertEquals("SA1.0.0", nearable.firmwareVersion);
    assertEquals(Nearable.FirmwareState.APP, nearable.firmwareState);
    assertEquals(127.0, nearable.temperature, 0);
    assertEquals(Nearable.BatteryLevel.HIGH, nearable.batteryLevel);
    assertEquals(BroadcastingPower.LEVEL_7, nearable.power);
    assertFalse(nearable.isMoving);
    assertEquals(1000.0, nearable.xAcceleration, 0);
    assertEquals(-1000.0, nearable.yAcceleration, 0);
    assertEquals(15.625, nearable.zAcceleration, 0);
    assertEquals(120, nearable.currentMotionStateDuration);
    assertEquals(1209600, nearable.lastMotionStateDuration);
    // 127 C is past the sensor's range; the accelerometer works.
    JsonObject sticker = stub.state().getAsJsonObject("stickers").getAsJsonObject("3d8a2f5b7c19e4a0");
    // The stub's sticker entry now holds the sensor flags the resolver sent: temperature broken,
    // motion not.
    assertTrue(sticker.get("broken_temperature").getAsBoolean());
    assertFalse(sticker.get("broken_motion").getAsBoolean());
  }

  @Test public void eidFramesResolveToTheStoredBeaconOrToTheBareEid() throws Exception {
    EidResolver resolver = new EidResolver();
    EddystoneEidParser parser = new EddystoneEidParser(cache(),
        (frame, time) -> resolver.tryToResolve(frame, resolved::add));
    parser.parse(record(MAC, -80, 0, "020106 0303aafe 0d16aafe 30f6 0102030405060708"));
    InternalEstimoteCloudTest.await(() -> resolved.size() == 1);
    Eddystone eddystone = (Eddystone) resolved.get(0);
    assertEquals(PacketType.EDDYSTONE_EID, eddystone.getPacketType());
    assertEquals("0102030405060708", eddystone.eid.eid);
    // The stub's look-up maps the EID to a stored beacon whose name embeds the EID.
    assertEquals("beacons/4!0102030405060708", eddystone.eid.beacon.beaconName);
    assertEquals(MacAddress.fromString(MAC), eddystone.macAddress);
    assertEquals(-10, eddystone.calibratedTxPower);
    assertEquals(-80, eddystone.rssi);

    // A broken store makes the look-up service answer 400.
    JsonElement eids = stub.state().remove("eids");
    stub.state().addProperty("eids", "broken");
    try {
      parser.parse(record(MAC, -80, 0, "020106 0303aafe 0d16aafe 30f6 1112131415161718"));
      // With the look-up failing, the frame is still delivered.
      InternalEstimoteCloudTest.await(() -> resolved.size() == 2);
    } finally {
      stub.state().add("eids", eids);
    }
    eddystone = (Eddystone) resolved.get(1);
    assertEquals("1112131415161718", eddystone.eid.eid);
    // After the 400 the EID stays bare: the eid string is kept and no beacon is attached.
    assertNull(eddystone.eid.beacon);
  }
}
