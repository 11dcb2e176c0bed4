/*
 * Holds one received Eddystone advertisement: the sender's MAC, calibrated power, RSSI and time,
 * plus the fields for whichever frame kind it carries. The constructor chooses the packet type
 * from which optional fields are non-null, so callers pick a kind by leaving the other fields
 * null. equals and hashCode use MAC, namespace, instance, url and eid, but not signal, time or
 * telemetry, so repeated sightings of one frame compare equal. The parcel methods write and read
 * the fields in one fixed order.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.Date;

public class Eddystone extends Packet {

  public final MacAddress macAddress;
  public final int calibratedTxPower;
  public final int rssi;
  public final Date timestamp;

  /** Namespace if a packet is Eddystone-UID, null otherwise. */
  public final String namespace;

  /** Instance if a packet is Eddystone-UID, null otherwise. */
  public final String instance;

  /** URL if a packet is Eddystone-URL, null otherwise. */
  public final String url;

  /** Last seen time if a packet is Eddystone-TLM, null otherwise. */
  public final Long telemetryLastSeenMillis;

  /** Telemetry if a packet is Eddystone-TLM, null otherwise. */
  public final EddystoneTelemetry telemetry;

  /** EID if a packet is Eddystone-EID, null otherwise. */
  public final EddystoneEID eid;

  /**
   * Only macAddress is checked for null; every other reference argument may be null.
   */
  public Eddystone(
      MacAddress macAddress,
      int calibratedTxPower,
      int rssi,
      Date timestamp,
      String namespace,
      String instance,
      String url,
      Long telemetryLastSeenMillis,
      EddystoneTelemetry telemetry,
      EddystoneEID eid) {
    // The type has to be worked out from the arguments because the superclass constructor needs it
    // before any field is assigned.
    super(decidePacketType(namespace, instance, url, telemetryLastSeenMillis, telemetry, eid));

    this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
    this.calibratedTxPower = calibratedTxPower;
    this.rssi = rssi;
    this.timestamp = timestamp;
    this.namespace = namespace;
    this.instance = instance;
    this.url = url;
    this.telemetryLastSeenMillis = telemetryLastSeenMillis;
    this.telemetry = telemetry;
    this.eid = eid;
  }

  /**
   * Checks run in a fixed priority: telemetry, then UID, then URL, then EID; for example,
   * namespace, instance and url all set gives EDDYSTONE_UID, and telemetry without
   * telemetryLastSeenMillis falls through to the later checks, ending at EDDYSTONE_GENERAL if
   * nothing else is set.
   */
  private static PacketType decidePacketType(
      String namespace,
      String instance,
      String url,
      Long telemetryLastSeenMillis,
      EddystoneTelemetry telemetry,
      EddystoneEID eid) {
    if (telemetry != null && telemetryLastSeenMillis != null) {
      return PacketType.EDDYSTONE_TELEMETRY;
    } else if (namespace != null && instance != null) {
      return PacketType.EDDYSTONE_UID;
    } else if (url != null) {
      return PacketType.EDDYSTONE_URL;
    } else if (eid != null) {
      return PacketType.EDDYSTONE_EID;
    } else {
      return PacketType.EDDYSTONE_GENERAL;
    }
  }

  /**
   * These checks can be true together even though packetType names one kind; for example, isUrl
   * can be true on a UID packet.
   */
  public boolean isUid() {
    return namespace != null && instance != null;
  }

  public boolean isUrl() {
    return url != null;
  }

  public boolean isEid() {
    return eid != null;
  }

  @Override
  public String getUniqueKey() {
    // A sender's UID and URL frames get different keys, but two UID frames from one MAC with
    // different namespaces share one key.
    return packetType.text + "-" + macAddress.toHexString();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Eddystone eddystone = (Eddystone) o;

    // macAddress is non-null from the constructor, so it is compared directly.
    if (!macAddress.equals(eddystone.macAddress)) return false;
    if (namespace != null ? !namespace.equals(eddystone.namespace) : eddystone.namespace != null) {
      return false;
    }
    if (instance != null ? !instance.equals(eddystone.instance) : eddystone.instance != null) {
      return false;
    }
    if (eid != null ? !eid.equals(eddystone.eid) : eddystone.eid != null) {
      return false;
    }
    return url != null ? url.equals(eddystone.url) : eddystone.url == null;

  }

  /**
   * Uses exactly the fields equals compares, so equal packets always hash alike.
   */
  @Override public int hashCode() {
    int result = macAddress.hashCode();
    result = 31 * result + (namespace != null ? namespace.hashCode() : 0);
    result = 31 * result + (instance != null ? instance.hashCode() : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (eid != null ? eid.hashCode() : 0);
    return result;
  }

  public static final Parcelable.Creator<Eddystone> CREATOR = new Parcelable.Creator<Eddystone>() {
    @Override public Eddystone createFromParcel(Parcel source) {
      return new Eddystone(source);
    }

    @Override public Eddystone[] newArray(int size) {
      return new Eddystone[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Written with writeValue and read back with readValue using MacAddress's class loader.
    dest.writeValue(this.macAddress);
    dest.writeInt(this.calibratedTxPower);
    dest.writeInt(this.rssi);
    dest.writeLong(this.timestamp.getTime());
    dest.writeString(this.namespace);
    dest.writeString(this.instance);
    dest.writeString(this.url);
    // writeSerializable keeps a null telemetryLastSeenMillis as null across the parcel.
    dest.writeSerializable(this.telemetryLastSeenMillis);
    dest.writeParcelable(this.telemetry, flags);
    dest.writeParcelable(this.eid, flags);
  }

  @SuppressWarnings("ConstantConditions")
  public Eddystone(Parcel in) {
    super(in);

    this.macAddress = (MacAddress) in.readValue(MacAddress.class.getClassLoader());
    this.calibratedTxPower = in.readInt();
    this.rssi = in.readInt();
    this.timestamp = new Date(in.readLong());
    this.namespace = in.readString();
    this.instance = in.readString();
    this.url = in.readString();
    this.telemetryLastSeenMillis = (Long) in.readSerializable();
    this.telemetry = in.readParcelable(EddystoneTelemetry.class.getClassLoader());
    this.eid = in.readParcelable(EddystoneEID.class.getClassLoader());
  }
}
