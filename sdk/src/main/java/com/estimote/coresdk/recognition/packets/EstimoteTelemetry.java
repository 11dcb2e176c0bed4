/*
 * Carries one telemetry reading from one device and moves it through a Parcel. Optional sensor
 * values are boxed Doubles written with writeValue, which stores a type tag so readValue can
 * return either null or a Double. The Vector and Duration holders travel as Serializable objects.
 * Each boolean goes as one byte, 1 for true and 0 for false. The writer and the Parcel constructor
 * must list the fields in the same order, after Packet's type string.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Sensor and health readings a beacon broadcasts in its telemetry frames. Equality, hash and
 * unique key depend only on deviceId. The sensor values are boxed, so a value the beacon did not
 * send can stay null.
 */
public class EstimoteTelemetry extends Packet {

  /** Three axis reading: acceleration in g or magnetic field normalized to -1..1. */
  public static class Vector implements Serializable {
    public final double x;
    public final double y;
    public final double z;

    /**
     * There is no check on the arguments, so any double, NaN included, is stored as given.
     */
    public Vector(double x, double y, double z) {
      this.x = x;
      this.y = y;
      this.z = z;
    }

    @Override public String toString() {
      return "(" + x + ", " + y + ", " + z + ')';
    }
  }

  /** A duration as the beacon sends it: an amount and the unit it counts in. */
  public static class Duration implements Serializable {
    public final TimeUnit unit;
    public final long value;

    /**
     * Only the unit has to be non-null; the value is stored as given, so zero or a negative amount
     * is accepted.
     */
    public Duration(TimeUnit unit, long value) {
      this.unit = Preconditions.checkNotNull(unit, "unit == null");
      this.value = value;
    }

    @Override public String toString() {
      // This prints, for example, "30 SECONDS" for value 30 and TimeUnit.SECONDS, because an
      // enum's toString is its constant name.
      return value + " " + unit;
    }
  }

  public final DeviceId deviceId;
  public final int rssi;
  public final Vector accelerometer;
  public final Vector magnetometer;
  /** Lux. */
  public final Double ambientLight;
  /** Degrees Celsius. */
  public final Double temperature;
  /** Pascals. */
  public final Double pressure;
  /** Volts. */
  public final Double batteryVoltage;
  /** True while the beacon is moving. */
  public final boolean motionState;
  /** How long the current motion state has lasted. */
  public final Duration motionDuration;
  /** How long the previous motion state lasted. */
  public final Duration previousMotionDuration;
  /** Time since the beacon started. */
  public final Duration uptime;
  public final boolean applicationError;
  public final boolean rtcError;

  public EstimoteTelemetry(DeviceId deviceId, int rssi, Vector accelerometer, Vector magnetometer,
      Double ambientLight, Double temperature, Double pressure, Double batteryVoltage,
      boolean motionState, Duration motionDuration, Duration previousMotionDuration,
      Duration uptime, boolean applicationError, boolean rtcError) {
    // The type set here is used as the prefix of getUniqueKey and is the first value written into
    // a parcel.
    super(PacketType.ESTIMOTE_TELEMETRY);
    // Only deviceId is checked for null. Both Vectors, all three Durations and the four boxed
    // readings may each be null.
    this.deviceId = Preconditions.checkNotNull(deviceId, "deviceId == null");
    this.rssi = rssi;
    this.accelerometer = accelerometer;
    this.magnetometer = magnetometer;
    this.ambientLight = ambientLight;
    this.temperature = temperature;
    this.pressure = pressure;
    this.batteryVoltage = batteryVoltage;
    this.motionState = motionState;
    this.motionDuration = motionDuration;
    this.previousMotionDuration = previousMotionDuration;
    this.uptime = uptime;
    this.applicationError = applicationError;
    this.rtcError = rtcError;
  }

  /**
   * The key is "<type text>-<device id hex>", so every telemetry frame from one device gives the
   * same key, and under Packet's one-packet-per-key rule a newer reading takes the older one's
   * place.
   */
  @Override public String getUniqueKey() {
    return packetType.text + "-" + deviceId.toHexString();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return deviceId.equals(((EstimoteTelemetry) o).deviceId);
  }

  @Override public int hashCode() {
    // This hashes deviceId alone, to match equals, so two readings of one device with different
    // RSSI or sensor values are equal and hash alike.
    return deviceId.hashCode();
  }

  @Override public String toString() {
    return "EstimoteTelemetry{deviceId=" + deviceId + ", rssi=" + rssi + ", accelerometer="
        + accelerometer + ", magnetometer=" + magnetometer + ", ambientLight=" + ambientLight
        + ", temperature=" + temperature + ", pressure=" + pressure + ", batteryVoltage="
        + batteryVoltage + ", motionState=" + motionState + ", motionDuration=" + motionDuration
        + ", previousMotionDuration=" + previousMotionDuration + ", uptime=" + uptime
        + ", applicationError=" + applicationError + ", rtcError=" + rtcError + '}';
  }

  public static final Parcelable.Creator<EstimoteTelemetry> CREATOR =
      new Parcelable.Creator<EstimoteTelemetry>() {
        @Override public EstimoteTelemetry createFromParcel(Parcel source) {
          return new EstimoteTelemetry(source);
        }

        @Override public EstimoteTelemetry[] newArray(int size) {
          return new EstimoteTelemetry[size];
        }
      };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Same order as the reads in EstimoteTelemetry(Parcel). writeValue and writeSerializable keep
    // nulls.
    super.writeToParcel(dest, flags);
    dest.writeParcelable(deviceId, flags);
    dest.writeInt(rssi);
    // A null Vector or Duration is written by writeSerializable as a null marker, and
    // readSerializable returns null for it.
    dest.writeSerializable(accelerometer);
    dest.writeSerializable(magnetometer);
    // Each boxed Double is written with its type tag, so a missing reading costs only the tag.
    dest.writeValue(ambientLight);
    dest.writeValue(temperature);
    dest.writeValue(pressure);
    dest.writeValue(batteryVoltage);
    dest.writeByte(motionState ? (byte) 1 : (byte) 0);
    dest.writeSerializable(motionDuration);
    dest.writeSerializable(previousMotionDuration);
    dest.writeSerializable(uptime);
    dest.writeByte(applicationError ? (byte) 1 : (byte) 0);
    dest.writeByte(rtcError ? (byte) 1 : (byte) 0);
  }

  private EstimoteTelemetry(Parcel in) {
    super(in);
    // The DeviceId class loader lets readParcelable find that class's CREATOR.
    this.deviceId = in.readParcelable(DeviceId.class.getClassLoader());
    this.rssi = in.readInt();
    this.accelerometer = (Vector) in.readSerializable();
    this.magnetometer = (Vector) in.readSerializable();
    // A null class loader is enough here because Double is a platform type that readValue builds
    // itself.
    this.ambientLight = (Double) in.readValue(null);
    this.temperature = (Double) in.readValue(null);
    this.pressure = (Double) in.readValue(null);
    this.batteryVoltage = (Double) in.readValue(null);
    // Any non-zero byte reads as true. writeToParcel only ever writes 0 or 1.
    this.motionState = in.readByte() != 0;
    this.motionDuration = (Duration) in.readSerializable();
    this.previousMotionDuration = (Duration) in.readSerializable();
    this.uptime = (Duration) in.readSerializable();
    this.applicationError = in.readByte() != 0;
    this.rtcError = in.readByte() != 0;
  }
}
