/*
 * Tracks a set of regions and turns packet sightings and cycle-time checks into enter and exit
 * callbacks. processEnteredRegions matches one packet against every region, passes each match to
 * the subclass, and fires enter callbacks only for regions newly marked inside.
 * processNewScanCycle decides exits from the timer alone, using regionExitExpiration as the window
 * since a region's last sighting. Subclasses supply the matching rule and the callback calls.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public abstract class AbstractRegionMonitor<T extends RegionDecorator, E extends Packet> implements RegionMonitor<T, E> {

  /**
   * A region counts as exited 20 seconds after its last matching packet, unless
   * setRegionExitExpiration changes this.
   */
  private static final long DEFAULT_ON_EXIT_EXPIRATION = TimeUnit.SECONDS.toMillis(20);
  private final Set<T> regionDecorators;
  private final SystemTime timer;
  private long regionExitExpiration = DEFAULT_ON_EXIT_EXPIRATION;

  public AbstractRegionMonitor(SystemTime timer) {
    this.timer = timer;
    this.regionDecorators = new HashSet<>();
  }

  @Override public void add(T region) {
    regionDecorators.add(region);
  }

  @Override public boolean isActive() {
    return !regionDecorators.isEmpty();
  }

  /**
   * Removes only the first region whose identifier matches, then stops.
   */
  @Override public boolean removeByRegionId(String regionId) {
    for (Iterator<T> iterator = regionDecorators.iterator(); iterator.hasNext(); ) {
      T monitoringRegion = iterator.next();
      if (regionId.equals(monitoringRegion.getRegionIdentifier())) {
        iterator.remove();
        return true;
      }
    }
    return false;
  }

  @Override public boolean isInsideAnyRegion() {
    for (T region : regionDecorators) {
      // Reads the timer once per region, so each region is checked against a slightly different
      // instant.
      if (region.isInside(timer.getCurrentEpochTime(), regionExitExpiration)) {
        return true;
      }
    }
    return false;
  }


  @Override public void processNewScanCycle(List<E> packets, BeaconServiceMessenger messenger) {
    List<T> regionDecorators = findExitedRegions(timer.getCurrentEpochTime());

    for (T regionDecorator : regionDecorators) {
      invokeExitRegionCallbacks(regionDecorator, messenger);
    }
  }

  @Override public void processEnteredRegions(E packet, BeaconServiceMessenger messenger) {
    List<T> regionDecorators = findEnteredRegions(packet, timer.getCurrentEpochTime());
    for (T regionDecorator : regionDecorators) {
      invokeEnterRegionCallbacks(regionDecorator, messenger);
    }
  }

  @Override public void setRegionExitExpiration(long expirationMillis) {
    this.regionExitExpiration = expirationMillis;
  }

  private List<T> findEnteredRegions(E packet, long epochTime) {
    List<T> regions = new ArrayList<>();
    for (T regionDecorator : regionDecorators) {
      if (isPacketInRegion(packet, regionDecorator)) {
        // The subclass sees every matching packet, including those for regions already inside.
        processFoundPacketsInRegion(regionDecorator, Collections.singleton(packet));
        // markAsSeen refreshes the last-seen time on every match but returns true only on the
        // outside-to-inside transition, so enter callbacks fire once per entry.
        if (regionDecorator.markAsSeen(epochTime)) {
          regions.add(regionDecorator);
        }
      }
    }

    return regions;
  }

  private List<T> findExitedRegions(long epochTime) {
    List<T> regions = new ArrayList<>();
    for (T regionDecorator : regionDecorators) {
      // didJustExit resets the region, so each exit is reported once until the region is entered
      // again.
      if (regionDecorator.didJustExit(epochTime, regionExitExpiration)) {
        regions.add(regionDecorator);
      }
    }
    return regions;
  }

  @Override public void clear() {
    regionDecorators.clear();
  }

  protected abstract boolean isPacketInRegion(E packet, T regionDecorator);

  protected abstract void processFoundPacketsInRegion(T regionDecorator, Set<E> foundPackets);

  protected abstract void invokeEnterRegionCallbacks(T regionDecorator, BeaconServiceMessenger messenger);

  protected abstract void invokeExitRegionCallbacks(T regionDecorator, BeaconServiceMessenger messenger);

}
