/*
 * Contract for keeping the latest packet per key across scan cycles and expiring stale ones when a
 * new cycle starts.
 */
package com.estimote.coresdk.observation.internal.tracking;

import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;

public interface PacketTracker {

  void found(Packet packet, long currentTimeMillis);

  void setExpirationDelay(PacketType packetType, long expiration);

  void notifyNewScanInterval(long period);

  SingleScan newCycle(long currentTimeMillis);

  void clear();

}
