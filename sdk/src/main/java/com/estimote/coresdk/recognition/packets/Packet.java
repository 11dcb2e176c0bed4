package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Base of everything the parsers hand to the tracker. Subclasses call super.writeToParcel first
 * and super(Parcel) first, so the type is always the first value in the parcel.
 */
public abstract class Packet implements Parcelable {

  protected final PacketType packetType;

  protected Packet(PacketType packetType) {
    this.packetType = Preconditions.checkNotNull(packetType, "packetType == null");
  }

  protected Packet(Parcel in) {
    this.packetType = PacketType.valueOf(in.readString());
  }

  public PacketType getPacketType() {
    return packetType;
  }

  /**
   * The tracker keeps one packet per key, so two sightings of the same source must give the same
   * key. Keys start with the packet type text.
   */
  public abstract String getUniqueKey();

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packetType.name());
  }
}
