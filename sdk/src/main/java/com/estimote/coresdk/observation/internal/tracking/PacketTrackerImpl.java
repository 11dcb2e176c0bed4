/*
 * Keeps the most recent packet for each unique packet key, together with the time it was last
 * seen. found inserts or replaces the entry. newCycle first removes entries idle longer than their
 * type's expiration in PacketExpirationMap, then builds a SingleScan from what remains.
 * setExpirationDelay and notifyNewScanInterval only change that map, so they take effect at the
 * next newCycle.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PacketTrackerImpl implements PacketTracker {

  /**
   * Keyed by Packet.getUniqueKey, so repeated sightings of one key collapse into a single entry
   * holding the newest packet.
   */
  private final ConcurrentHashMap<String, Observation> observations = new ConcurrentHashMap<>();
  private final PacketExpirationMap packetExpirationMap = new PacketExpirationMap();

  @Override public void found(Packet packet, long currentTimeMillis) {
    findAndUpdateObservation(observations, packet.getUniqueKey(), packet, currentTimeMillis);
  }

  @Override public SingleScan newCycle(long currentTimeMillis) {
    removeExpiredObservations(observations, currentTimeMillis);

    return new SingleScan(observations);
  }

  @Override public void clear() {
    observations.clear();
  }

  private void removeExpiredObservations(Map<String, Observation> observations, long currentTimeMillis) {
    for (Iterator<Map.Entry<String, Observation>> iterator = observations.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, Observation> entry = iterator.next();
      Observation observation = entry.getValue();
      if (isExpired(currentTimeMillis, observation)) {
        iterator.remove();
      }
    }
  }

  @Override public void setExpirationDelay(PacketType packetType, long expiration) {
    packetExpirationMap.put(packetType, expiration);
  }

  @Override public void notifyNewScanInterval(long scanInterval) {
    packetExpirationMap.notifyNewScanInterval(scanInterval);
  }

  private void findAndUpdateObservation(Map<String, Observation> observations, String uniqueKey, Packet packet, long currentTimeMillis) {
    Observation observation = observations.get(uniqueKey);
    if (observation != null) {
      observation.update(packet, currentTimeMillis);
    } else {
      observations.put(uniqueKey, new Observation(packet, currentTimeMillis));
    }
  }

  private boolean isExpired(long currentTimeMillis, Observation observation) {
    long expirationTime = packetExpirationMap.getExpirationTime(observation.getPacketType());
    // Expiry is strict: with a 20000 ms limit and a last sighting at 1000, the entry survives at
    // 21000 and is dropped at 21001.
    return currentTimeMillis - observation.getLastSeenMillis() > expirationTime;
  }

  /**
   * Mutable holder of one key's latest packet and its sighting time. update replaces both, and
   * both the constructor and update pass the packet to Preconditions.checkNotNull.
   */
  static class Observation {

    private Packet packet;
    private Long lastSeenMillis;

    public Observation(Packet packet, Long lastSeenMillis) {
      Preconditions.checkNotNull(packet);
      this.packet = packet;
      this.lastSeenMillis = lastSeenMillis;
    }

    void update(Packet packet, long lastSeenMillis) {
      Preconditions.checkNotNull(packet);
      this.packet = packet;
      this.lastSeenMillis = lastSeenMillis;
    }

    public PacketType getPacketType() {
      return packet.getPacketType();
    }

    public Object getPacket() {
      return packet;
    }

    public Long getLastSeenMillis() {
      return lastSeenMillis;
    }
  }
}
