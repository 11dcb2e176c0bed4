package com.estimote.coresdk.observation.region.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.region.Region;

import java.util.UUID;

/**
 * Region of iBeacon frames. A null UUID, major or minor matches any value; a major is only
 * meaningful with a UUID, and a minor only with a major. Parcelable, since a Nearable carries its
 * region.
 */
public class BeaconRegion implements Region, Parcelable {

  private final String identifier;
  private final UUID proximityUUID;
  private final Integer major;
  private final Integer minor;

  public BeaconRegion(String identifier, UUID proximityUUID, Integer major, Integer minor) {
    this.identifier = Preconditions.checkNotNull(identifier, "identifier == null");
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  @Override public String getIdentifier() {
    return identifier;
  }

  /** @return the region's UUID, or null for any UUID */
  public UUID getProximityUUID() {
    return proximityUUID;
  }

  /** @return the region's major, or null for any major */
  public Integer getMajor() {
    return major;
  }

  /** @return the region's minor, or null for any minor */
  public Integer getMinor() {
    return minor;
  }

  @Override public String toString() {
    return "BeaconRegion{identifier='" + identifier + "', proximityUUID=" + proximityUUID
        + ", major=" + major + ", minor=" + minor + '}';
  }

  public static final Parcelable.Creator<BeaconRegion> CREATOR = new Parcelable.Creator<BeaconRegion>() {
    @Override public BeaconRegion createFromParcel(Parcel source) {
      return new BeaconRegion(source.readString(), (UUID) source.readSerializable(),
          (Integer) source.readValue(null), (Integer) source.readValue(null));
    }

    @Override public BeaconRegion[] newArray(int size) {
      return new BeaconRegion[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Same order as the reads in CREATOR; nulls survive.
    dest.writeString(identifier);
    dest.writeSerializable(proximityUUID);
    dest.writeValue(major);
    dest.writeValue(minor);
  }
}
