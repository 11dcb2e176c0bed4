/*
 * Contract for region rangers: regions are added, removed by identifier or cleared, and each
 * cycle's packets are processed through the messenger.
 */
package com.estimote.coresdk.observation.region;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.List;

public interface RegionRanger<T extends Region, E extends Packet> {

  void add(T region);

  boolean removeByRegionId(String regionId);

  void processNewScanCycle(List<E> packets, BeaconServiceMessenger messenger);

  boolean isActive();

  void clear();
}
