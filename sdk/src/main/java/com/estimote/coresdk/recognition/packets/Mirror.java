/*
 * Records one sighting of a Mirror device, with its id, MAC, signal values, access-control flag
 * and time, and moves it through a Parcel. Unlike Beacon and Nearable, the constructor rejects a
 * null timestamp, which lets the Date travel as a plain long. writeToParcel and Mirror(Parcel)
 * must keep the same field order after Packet's type string.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.Date;

/**
 * A Mirror device seen while scanning. Equality, hash and unique key depend only on deviceId.
 */
public class Mirror extends Packet {

  public final DeviceId deviceId;
  public final MacAddress macAddress;
  public final int rssi;
  public final int measuredPower;
  /** True when the device asks for access control; true too when the packet has no flags byte. */
  public final boolean accessControl;
  public final Date timestamp;

  public Mirror(DeviceId deviceId, MacAddress macAddress, int rssi, int measuredPower,
      boolean accessControl, Date timestamp) {
    super(PacketType.MIRROR);
    this.deviceId = Preconditions.checkNotNull(deviceId, "deviceId == null");
    this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
    this.rssi = rssi;
    this.measuredPower = measuredPower;
    this.accessControl = accessControl;
    // The timestamp must be non-null because writeToParcel calls timestamp.getTime() without
    // checking it first.
    this.timestamp = Preconditions.checkNotNull(timestamp, "timestamp == null");
  }

  @Override public String getUniqueKey() {
    // The key is "<type text>-<device id hex>". The MAC is not part of it, so one device seen
    // under a different MAC still maps to a single key.
    return packetType.text + "-" + deviceId.toHexString();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return deviceId.equals(((Mirror) o).deviceId);
  }

  @Override public int hashCode() {
    return deviceId.hashCode();
  }

  @Override public String toString() {
    return "Mirror{deviceId=" + deviceId + ", macAddress=" + macAddress + ", rssi=" + rssi
        + ", measuredPower=" + measuredPower + ", accessControl=" + accessControl
        + ", timestamp=" + timestamp + '}';
  }

  public static final Parcelable.Creator<Mirror> CREATOR = new Parcelable.Creator<Mirror>() {
    @Override public Mirror createFromParcel(Parcel source) {
      return new Mirror(source);
    }

    @Override public Mirror[] newArray(int size) {
      return new Mirror[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Same order as the reads in Mirror(Parcel).
    super.writeToParcel(dest, flags);
    dest.writeParcelable(deviceId, flags);
    dest.writeParcelable(macAddress, flags);
    dest.writeInt(rssi);
    dest.writeInt(measuredPower);
    dest.writeByte(accessControl ? (byte) 1 : (byte) 0);
    // The Date is sent as its epoch milliseconds and rebuilt with new Date(long), so the round
    // trip keeps the exact instant.
    dest.writeLong(timestamp.getTime());
  }

  private Mirror(Parcel in) {
    super(in);
    this.deviceId = in.readParcelable(DeviceId.class.getClassLoader());
    this.macAddress = in.readParcelable(MacAddress.class.getClassLoader());
    this.rssi = in.readInt();
    this.measuredPower = in.readInt();
    // Any non-zero byte reads as true; only 0 or 1 are written.
    this.accessControl = in.readByte() != 0;
    this.timestamp = new Date(in.readLong());
  }
}
