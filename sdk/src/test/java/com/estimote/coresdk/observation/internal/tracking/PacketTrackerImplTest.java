/*
 * Checks how PacketTrackerImpl turns sightings into per-cycle snapshots: found records a packet
 * with its time, and newCycle returns a SingleScan of what is still alive at that time. Packets
 * stay across cycles until their type's expiry has passed since their last sighting, and a later
 * sighting under the same key replaces the earlier one and restarts its clock. The numbers show
 * 20000 ms for beacons, 5000 ms for Estimote telemetry and 100000 ms for Eddystone telemetry, with
 * the beacon delay adjustable.
 */
package com.estimote.coresdk.observation.internal.tracking;

import static com.estimote.coresdk.recognition.packets.PacketType.BEACON;
import static com.estimote.coresdk.recognition.packets.PacketType.ESTIMOTE_TELEMETRY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneTelemetry;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry.Duration;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PacketTrackerImplTest {

  private final PacketTrackerImpl tracker = new PacketTrackerImpl();

  @Test public void keepsLatestPacketPerKeyUntilItsTypeExpires() {
    tracker.notifyNewScanInterval(5000);
    tracker.found(beacon(1, -80), 0);
    tracker.found(beacon(2, -70), 0);
    tracker.found(telemetry(), 0);
    // Same minor, so same MAC: this sighting replaces the -80 one and moves its last-seen time to
    // 4000.
    tracker.found(beacon(1, -60), 4000);

    SingleScan scan = tracker.newCycle(5000);
    assertEquals(asList(-60, -70), rssis(scan));
    assertEquals(1, scan.getBeaconsOfType(ESTIMOTE_TELEMETRY).size());

    // At 21000 beacon 2 and the telemetry, last seen at 0, are past 20000 and 5000 ms, while
    // beacon 1, last seen at 4000, is only 17000 ms old.
    scan = tracker.newCycle(21000);
    // Found after the snapshot was taken, so it does not appear in it: a SingleScan does not
    // follow later sightings.
    tracker.found(beacon(3, -50), 21000);
    assertEquals(asList(-60), rssis(scan));
    assertEquals(0, scan.getBeaconsOfType(ESTIMOTE_TELEMETRY).size());
  }

  @Test public void expiryIsStrictPerType() {
    tracker.notifyNewScanInterval(5000);
    Packet eddystoneTlm = new Eddystone(MacAddress.fromString("d1:00:00:00:00:09"), -20, -70, null,
        null, null, null, 0L, new EddystoneTelemetry(0, 3000, 21.0, 10, 1000), null);
    // Each pair probes the last millisecond alive and the first one gone: a packet found at 0 is
    // still reported when exactly its delay has passed and dropped one ms later.
    assertEquals(asList(true, false), aliveAt(beacon(1, -60), 20000, 20001));
    assertEquals(asList(true, false), aliveAt(telemetry(), 5000, 5001));
    assertEquals(asList(true, false), aliveAt(eddystoneTlm, 100000, 100001));
    tracker.setExpirationDelay(BEACON, 1000);
    assertEquals(asList(true, false), aliveAt(beacon(1, -60), 1000, 1001));
  }

  private List<Boolean> aliveAt(Packet packet, long... times) {
    List<Boolean> alive = new ArrayList<>();
    for (long time : times) {
      // Clearing first keeps each probe independent of the previous probe's sighting.
      tracker.clear();
      tracker.found(packet, 0);
      alive.add(!tracker.newCycle(time).getBeaconsOfType(packet.getPacketType()).isEmpty());
    }
    return alive;
  }

  private static List<Integer> rssis(SingleScan scan) {
    List<Integer> rssis = new ArrayList<>();
    for (Beacon beacon : scan.<Beacon>getBeaconsOfType(BEACON)) {
      rssis.add(beacon.getRssi());
    }
    // Sorted high to low so the assertion does not depend on the order the scan returns beacons
    // in.
    Collections.sort(rssis, Collections.reverseOrder());
    return rssis;
  }

  private static Beacon beacon(int minor, int rssi) {
    return new Beacon(UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d"),
        MacAddress.fromString("d1:00:00:00:00:0" + minor), 1, minor, -59, rssi, null);
  }

  private static EstimoteTelemetry telemetry() {
    Duration minute = new Duration(TimeUnit.MINUTES, 1);
    return new EstimoteTelemetry(DeviceId.fromString("0123456789abcdef"), -70, null, null, 1.0, 20.0,
        1000.0, 3.0, false, minute, minute, minute, false, false);
  }
}
