/*
 * Holds how long each packet type may go unseen before the tracker drops it. Eddystone telemetry
 * starts at 100 seconds, Estimote telemetry follows the latest scan interval, and any type without
 * an entry falls back to 20 seconds.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class PacketExpirationMap {
  private static final long DEFAULT_TELEMETRY_EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(100);
  private static final long DEFAULT_EXPIRATION_MILLIS = TimeUnit.SECONDS.toMillis(20);

  private final Map<PacketType, Long> packetExpirations = new HashMap<>();

  public PacketExpirationMap() {
    packetExpirations.put(PacketType.EDDYSTONE_TELEMETRY, DEFAULT_TELEMETRY_EXPIRATION_MILLIS);
  }

  public void put(PacketType packetType, long expirationMillis) {
    packetExpirations.put(packetType, expirationMillis);
  }

  /**
   * Overwrites any value put earlier for Estimote telemetry.
   */
  public void notifyNewScanInterval(long scanInterval) {
    packetExpirations.put(PacketType.ESTIMOTE_TELEMETRY, scanInterval);
  }

  public long getExpirationTime(PacketType packetType) {
    return packetExpirations.containsKey(packetType) ? packetExpirations.get(packetType) : DEFAULT_EXPIRATION_MILLIS;
  }
}
