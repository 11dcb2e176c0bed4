/*
 * Holds one iBeacon sighting in final fields and carries it across a Parcel. The public
 * constructor rejects a null UUID or MAC but accepts a null timestamp. The private Parcel
 * constructor restores the fields in exactly the order writeToParcel wrote them, after Packet has
 * consumed its type string. CREATOR is how Android rebuilds a beacon from a parcel.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.Date;
import java.util.UUID;

/**
 * An iBeacon frame or a beacon in bootloader mode (major and minor -1). Equality, hash and unique
 * key depend on UUID, major, minor and MAC, so RSSI and time play no part, and beacons in
 * bootloader mode stay apart by their MAC.
 */
public class Beacon extends Packet {

  private final UUID proximityUUID;
  private final MacAddress macAddress;
  private final int major;
  private final int minor;
  private final int measuredPower;
  private final int rssi;
  private final Date timestamp;

  public Beacon(UUID proximityUUID, MacAddress macAddress, int major, int minor,
      int measuredPower, int rssi, Date timestamp) {
    // The type set here supplies the prefix of getUniqueKey and is the first value Packet writes
    // into a parcel.
    super(PacketType.BEACON);
    this.proximityUUID = Preconditions.checkNotNull(proximityUUID, "proximityUUID == null");
    this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
    this.major = major;
    this.minor = minor;
    this.measuredPower = measuredPower;
    this.rssi = rssi;
    // The timestamp is not checked, so it may be null; toString then prints "null" and the parcel
    // carries it back as null.
    this.timestamp = timestamp;
  }

  public UUID getProximityUUID() {
    return proximityUUID;
  }

  public MacAddress getMacAddress() {
    return macAddress;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getMeasuredPower() {
    return measuredPower;
  }

  public int getRssi() {
    return rssi;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Parts are joined with dashes, so negative numbers give double dashes: a bootloader beacon with
   * major and minor -1 yields "<type>-<uuid>--1--1-<mac hex>".
   */
  @Override public String getUniqueKey() {
    return packetType.text + "-" + proximityUUID + "-" + major + "-" + minor + "-"
        + macAddress.toHexString();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Beacon beacon = (Beacon) o;
    return major == beacon.major && minor == beacon.minor
        && proximityUUID.equals(beacon.proximityUUID) && macAddress.equals(beacon.macAddress);
  }

  /**
   * This hashes the same four fields that equals compares, with the usual multiplier of 31, so
   * equal beacons always hash equally.
   */
  @Override public int hashCode() {
    int result = proximityUUID.hashCode();
    result = 31 * result + major;
    result = 31 * result + minor;
    result = 31 * result + macAddress.hashCode();
    return result;
  }

  @Override public String toString() {
    return "Beacon{proximityUUID=" + proximityUUID + ", macAddress=" + macAddress + ", major="
        + major + ", minor=" + minor + ", measuredPower=" + measuredPower + ", rssi=" + rssi
        + ", timestamp=" + timestamp + '}';
  }

  public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
    @Override public Beacon createFromParcel(Parcel source) {
      // This delegates to the private constructor so that Packet(Parcel) reads the type string
      // before the beacon fields.
      return new Beacon(source);
    }

    @Override public Beacon[] newArray(int size) {
      return new Beacon[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Same order as the reads in Beacon(Parcel).
    super.writeToParcel(dest, flags);
    dest.writeSerializable(proximityUUID);
    dest.writeParcelable(macAddress, flags);
    dest.writeInt(major);
    dest.writeInt(minor);
    dest.writeInt(measuredPower);
    dest.writeInt(rssi);
    // A null timestamp survives as null.
    dest.writeSerializable(timestamp);
  }

  private Beacon(Parcel in) {
    super(in);
    // Each read here matches one write in writeToParcel, in the same position, so a new field must
    // be added at the same place in both methods.
    this.proximityUUID = (UUID) in.readSerializable();
    // The MacAddress class loader lets readParcelable find that class's CREATOR.
    this.macAddress = in.readParcelable(MacAddress.class.getClassLoader());
    this.major = in.readInt();
    this.minor = in.readInt();
    this.measuredPower = in.readInt();
    this.rssi = in.readInt();
    this.timestamp = (Date) in.readSerializable();
  }
}
