/*
 * Exercises AbstractRegionMonitor through a small subclass that logs its callbacks and a clock the
 * test sets by hand. processEnteredRegions logs each matching sighting as found and, on the first
 * one since the region was left, as an enter; processNewScanCycle logs an exit once the time since
 * the last sighting reaches the exit expiration, 20000 ms unless changed.
 */
package com.estimote.coresdk.observation.region;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AbstractRegionMonitorTest {

  private static final UUID UUID_1 = UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

  private final Clock clock = new Clock();
  private final Monitor monitor = new Monitor(clock);

  @Test public void entersOnceAVisitAndExitsAfterTheExpiry() {
    monitor.add(new Decorated(new BeaconRegion("lobby", UUID_1, 1, null)));
    seeAt(1000, beacon(1));
    // Already inside, so only found is logged.
    seeAt(5000, beacon(1));
    // At 24999 only 19999 ms have passed since the sighting at 5000, so no exit yet; at 25000 it
    // is exactly 20000 and the exit fires.
    cycleAt(24999);
    cycleAt(25000);
    // Already outside, so this cycle reports nothing more.
    cycleAt(26000);
    // A sighting after the exit starts a new visit, so enter is logged again.
    seeAt(27000, beacon(1));
    assertEquals(asList("found lobby", "enter lobby", "found lobby", "exit lobby", "found lobby", "enter lobby"),
        monitor.events);
  }

  @Test public void setExpirationAndRemovalChangeWhatIsReported() {
    monitor.add(new Decorated(new BeaconRegion("lobby", UUID_1, 1, null)));
    monitor.setRegionExitExpiration(3000);
    // Major 2 does not match the region's major 1, so no event is logged and the monitor is not
    // inside.
    seeAt(0, beacon(2));
    assertEquals(false, monitor.isInsideAnyRegion());
    seeAt(0, beacon(1));
    // isInsideAnyRegion reads the clock itself: 2999 ms after the sighting the region still
    // counts, at 3000 it no longer does, with no scan cycle run in between.
    clock.now = 2999;
    assertEquals(true, monitor.isInsideAnyRegion());
    clock.now = 3000;
    assertEquals(false, monitor.isInsideAnyRegion());
    // The cycle is what logs the exit that the query already showed.
    cycleAt(3000);
    assertEquals(asList("found lobby", "enter lobby", "exit lobby"), monitor.events);

    // Removing an unknown id returns false and keeps the region; removing the only region leaves
    // the monitor inactive, so the sighting at 4000 logs nothing.
    assertEquals(false, monitor.removeByRegionId("hall"));
    assertEquals(true, monitor.removeByRegionId("lobby"));
    assertEquals(false, monitor.isActive());
    seeAt(4000, beacon(1));
    assertEquals(3, monitor.events.size());
  }

  private void seeAt(long time, Beacon beacon) {
    clock.now = time;
    monitor.processEnteredRegions(beacon, null);
  }

  private void cycleAt(long time) {
    clock.now = time;
    monitor.processNewScanCycle(Collections.<Beacon>emptyList(), null);
  }

  private static Beacon beacon(int major) {
    return new Beacon(UUID_1, MacAddress.fromString("d1:00:00:00:00:01"), major, 7, -59, -60, null);
  }

  /**
   * Stands in for the system clock so every time the monitor reads is the value the test last put
   * in now.
   */
  static class Clock extends SystemTime {
    long now;

    @Override public long getCurrentEpochTime() {
      return now;
    }
  }

  /**
   * Wraps a BeaconRegion so the monitor has a decorator whose identifier is the region's.
   */
  static class Decorated extends RegionDecorator {
    final BeaconRegion region;

    Decorated(BeaconRegion region) {
      this.region = region;
    }

    @Override public String getRegionIdentifier() {
      return region.getIdentifier();
    }
  }

  // A caller's monitor: beacons match on UUID and major; callbacks are logged.
  static class Monitor extends AbstractRegionMonitor<Decorated, Beacon> {
    final List<String> events = new ArrayList<>();

    Monitor(SystemTime timer) {
      super(timer);
    }

    @Override protected boolean isPacketInRegion(Beacon beacon, Decorated decorated) {
      return decorated.region.getProximityUUID().equals(beacon.getProximityUUID())
          && decorated.region.getMajor() == beacon.getMajor();
    }

    @Override protected void processFoundPacketsInRegion(Decorated decorated, Set<Beacon> found) {
      events.add("found " + decorated.getRegionIdentifier());
    }

    @Override protected void invokeEnterRegionCallbacks(Decorated decorated, BeaconServiceMessenger messenger) {
      events.add("enter " + decorated.getRegionIdentifier());
    }

    @Override protected void invokeExitRegionCallbacks(Decorated decorated, BeaconServiceMessenger messenger) {
      events.add("exit " + decorated.getRegionIdentifier());
    }
  }
}
