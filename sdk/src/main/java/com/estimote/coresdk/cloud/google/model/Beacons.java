package com.estimote.coresdk.cloud.google.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Answer of the beacon look-up service for observed beacons: {"beacons": [{"beaconName": ...}]}.
 * The list is null when the service knows none of them.
 */
public class Beacons {

  public List<Beacon> beacons;

  /**
   * A registered beacon, known by the name the look-up service gives it, e.g. "beacons/4!0a1b...".
   * Parcelable, so an Eddystone packet that carries it can be sent to clients.
   */
  public static class Beacon implements Parcelable {

    public final String beaconName;

    public Beacon(String beaconName) {
      this.beaconName = beaconName;
    }

    protected Beacon(Parcel in) {
      this.beaconName = in.readString();
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(beaconName);
    }

    @Override public int describeContents() {
      return 0;
    }

    @Override public String toString() {
      return "Beacon{beaconName='" + beaconName + "'}";
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
      @Override public Beacon createFromParcel(Parcel in) {
        return new Beacon(in);
      }

      @Override public Beacon[] newArray(int size) {
        return new Beacon[size];
      }
    };
  }
}
