/*
 * Groups one cycle's packets by PacketType. The observation constructor pre-creates a list for
 * every type, while the map constructor uses the given map as is, so getBeaconsOfType falls back
 * to an empty list for absent types.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleScan {

  public final Map<PacketType, List> beacons;

  public SingleScan(ConcurrentHashMap<String, PacketTrackerImpl.Observation> observations) {
    beacons = new HashMap<>();
    for (PacketType packetType : PacketType.values()) {
      beacons.put(packetType, new ArrayList());
    }
    for (PacketTrackerImpl.Observation observation : observations.values()) {
      beacons.get(observation.getPacketType()).add(observation.getPacket());
    }
  }

  public SingleScan(Map<PacketType, List> multimap) {
    this.beacons = multimap;
  }

  /**
   * Returns the stored list itself, not a copy.
   */
  public <T> List<T> getBeaconsOfType(PacketType packetType) {
    return beacons.get(packetType) != null ? beacons.get(packetType) : Collections.<T>emptyList();
  }
}
