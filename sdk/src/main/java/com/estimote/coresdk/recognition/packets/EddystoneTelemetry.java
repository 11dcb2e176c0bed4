package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The readings of an Eddystone-TLM frame.
 */
public class EddystoneTelemetry implements Parcelable {

  /** TLM frame version. */
  public final int version;
  /** Battery voltage in mV, 0 when the beacon is not battery powered. */
  public final int batteryVoltage;
  /** Degrees Celsius. */
  public final double temperature;
  /** Advertising frames sent since power-on. */
  public final long advertisingPacketCount;
  /** Time since power-on in milliseconds. */
  public final long uptimeMillis;

  public EddystoneTelemetry(int version, int batteryVoltage, double temperature,
      long advertisingPacketCount, long uptimeMillis) {
    this.version = version;
    this.batteryVoltage = batteryVoltage;
    this.temperature = temperature;
    this.advertisingPacketCount = advertisingPacketCount;
    this.uptimeMillis = uptimeMillis;
  }

  @Override public String toString() {
    return "EddystoneTelemetry{version=" + version + ", batteryVoltage=" + batteryVoltage
        + ", temperature=" + temperature + ", advertisingPacketCount=" + advertisingPacketCount
        + ", uptimeMillis=" + uptimeMillis + '}';
  }

  public static final Parcelable.Creator<EddystoneTelemetry> CREATOR =
      new Parcelable.Creator<EddystoneTelemetry>() {
        @Override public EddystoneTelemetry createFromParcel(Parcel in) {
          return new EddystoneTelemetry(in.readInt(), in.readInt(), in.readDouble(), in.readLong(),
              in.readLong());
        }

        @Override public EddystoneTelemetry[] newArray(int size) {
          return new EddystoneTelemetry[size];
        }
      };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Same order as the reads in CREATOR.
    dest.writeInt(version);
    dest.writeInt(batteryVoltage);
    dest.writeDouble(temperature);
    dest.writeLong(advertisingPacketCount);
    dest.writeLong(uptimeMillis);
  }
}
