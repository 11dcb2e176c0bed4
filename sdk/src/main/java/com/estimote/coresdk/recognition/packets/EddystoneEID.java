package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * The ephemeral id of an Eddystone-EID frame, and the registered beacon behind it when the beacon
 * look-up service knows it. Equality and hash depend only on the id.
 */
public class EddystoneEID implements Parcelable {

  /** The 8-byte ephemeral id as lowercase hex. */
  public final String eid;

  /** The registered beacon, or null when unresolved or unknown. */
  public final Beacons.Beacon beacon;

  public EddystoneEID(String eid) {
    this(eid, null);
  }

  public EddystoneEID(String eid, Beacons.Beacon beacon) {
    this.eid = Preconditions.checkNotNull(eid, "eid == null");
    this.beacon = beacon;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return eid.equals(((EddystoneEID) o).eid);
  }

  @Override public int hashCode() {
    return eid.hashCode();
  }

  @Override public String toString() {
    return "EddystoneEID{eid='" + eid + "', beacon=" + beacon + '}';
  }

  public static final Parcelable.Creator<EddystoneEID> CREATOR =
      new Parcelable.Creator<EddystoneEID>() {
        @Override public EddystoneEID createFromParcel(Parcel in) {
          return new EddystoneEID(in.readString(),
              (Beacons.Beacon) in.readParcelable(Beacons.Beacon.class.getClassLoader()));
        }

        @Override public EddystoneEID[] newArray(int size) {
          return new EddystoneEID[size];
        }
      };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(eid);
    dest.writeParcelable(beacon, flags);
  }
}
