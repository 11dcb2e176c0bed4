/*
 * Contract for region monitors that report entry on matching packets and exit after a configurable
 * time without sightings, with add, remove and clear managing the regions.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

public interface RegionMonitor<T extends RegionDecorator, E extends Packet> {

  void add(T region);

  boolean removeByRegionId(String regionId);

  void processNewScanCycle(List<E> packets, BeaconServiceMessenger messenger);

  boolean isActive();

  void clear();

  void processEnteredRegions(E packet, BeaconServiceMessenger messenger);

  boolean isInsideAnyRegion();

  void setRegionExitExpiration(long timeMillis);
}
