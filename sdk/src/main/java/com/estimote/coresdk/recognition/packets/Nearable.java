/*
 * Describes one sticker sighting: identity, firmware details, temperature and motion readings,
 * battery level and power, plus color and type, which are the only non-final fields. The two
 * is...Broken checks judge the raw readings each time they are called, not once at construction.
 * Parcelling writes Packet's type string first, then every field in a fixed order. Color and type
 * are written too, so values set after construction survive the trip.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;

import java.util.Date;

/**
 * A nearable (sticker) packet. Equality, hash and unique key depend only on the identifier, so
 * every sighting of one sticker is equal and NearableResolver asks the cloud once per sticker.
 * Color and type start UNKNOWN and are filled in by NearableResolver.
 */
public class Nearable extends Packet {

  public enum BatteryLevel { HIGH, MEDIUM, LOW, UNKNOWN }

  public enum FirmwareState { BOOTLOADER, APP }

  /**
   * The temperature sensor measures within this range; a reading outside it comes from a broken
   * sensor.
   */
  private static final double MIN_TEMPERATURE = -40.0;
  /**
   * Both bounds belong to the working range; see isTemperatureBroken.
   */
  private static final double MAX_TEMPERATURE = 85.0;

  /** 16 hex digits. */
  public final String identifier;
  public final BeaconRegion region;
  public final FirmwareState firmwareState;
  public final String hardwareVersion;
  public final String firmwareVersion;
  public final String bootloaderVersion;
  /** Degrees Celsius. */
  public final double temperature;
  public final Date lastSeen;
  public final int rssi;
  public final boolean isMoving;
  /** Acceleration along each axis in mG. */
  public final double xAcceleration;
  public final double yAcceleration;
  public final double zAcceleration;
  /** Seconds in the current motion state. */
  public final long currentMotionStateDuration;
  /** Seconds the previous motion state lasted. */
  public final long lastMotionStateDuration;
  public final BatteryLevel batteryLevel;
  public final BroadcastingPower power;
  /**
   * Color and type are public and mutable so they can be set after construction. Their UNKNOWN
   * defaults hold until something assigns them.
   */
  public Color color = Color.UNKNOWN;
  public NearableType type = NearableType.UNKNOWN;

  public Nearable(String identifier, BeaconRegion region, FirmwareState firmwareState,
      String hardwareVersion, String firmwareVersion, String bootloaderVersion,
      double temperature, Date lastSeen, int rssi, boolean isMoving, double xAcceleration,
      double yAcceleration, double zAcceleration, long currentMotionStateDuration,
      long lastMotionStateDuration, BatteryLevel batteryLevel, BroadcastingPower power) {
    super(PacketType.NEARABLE);
    // Only identifier is checked for null. Region, firmwareState, the three version strings,
    // lastSeen, batteryLevel and power may each be null.
    this.identifier = Preconditions.checkNotNull(identifier, "identifier == null");
    this.region = region;
    this.firmwareState = firmwareState;
    this.hardwareVersion = hardwareVersion;
    this.firmwareVersion = firmwareVersion;
    this.bootloaderVersion = bootloaderVersion;
    this.temperature = temperature;
    this.lastSeen = lastSeen;
    this.rssi = rssi;
    this.isMoving = isMoving;
    this.xAcceleration = xAcceleration;
    this.yAcceleration = yAcceleration;
    this.zAcceleration = zAcceleration;
    this.currentMotionStateDuration = currentMotionStateDuration;
    this.lastMotionStateDuration = lastMotionStateDuration;
    this.batteryLevel = batteryLevel;
    this.power = power;
  }

  public boolean isTemperatureBroken() {
    // The comparisons are strict, so -40.0 and 85.0 count as working readings, while -40.1 and
    // 85.5 count as broken.
    return temperature < MIN_TEMPERATURE || temperature > MAX_TEMPERATURE;
  }

  /**
   * A working accelerometer always feels gravity, so zero on all three axes means it is broken.
   */
  public boolean isMotionBroken() {
    // The comparison is exact: readings of 0.0 on two axes and 0.5 mG on the third count as
    // working. Since -0.0 == 0 is true in Java, negative zero also counts as zero.
    return xAcceleration == 0 && yAcceleration == 0 && zAcceleration == 0;
  }

  @Override public String getUniqueKey() {
    // The key is "<type text>-<identifier>". Region, RSSI and the readings are not part of it, so
    // each sticker keeps one key.
    return packetType.text + "-" + identifier;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return identifier.equals(((Nearable) o).identifier);
  }

  @Override public int hashCode() {
    // This hashes identifier alone, to match equals.
    return identifier.hashCode();
  }

  @Override public String toString() {
    return "Nearable{identifier='" + identifier + "', type=" + type + ", color=" + color
        + ", firmwareState=" + firmwareState + ", hardwareVersion='" + hardwareVersion
        + "', firmwareVersion='" + firmwareVersion + "', bootloaderVersion='" + bootloaderVersion
        + "', temperature=" + temperature + ", rssi=" + rssi + ", isMoving=" + isMoving
        + ", xAcceleration=" + xAcceleration + ", yAcceleration=" + yAcceleration
        + ", zAcceleration=" + zAcceleration + ", currentMotionStateDuration="
        + currentMotionStateDuration + ", lastMotionStateDuration=" + lastMotionStateDuration
        + ", batteryLevel=" + batteryLevel + ", power=" + power + ", lastSeen=" + lastSeen + '}';
  }

  public static final Parcelable.Creator<Nearable> CREATOR = new Parcelable.Creator<Nearable>() {
    @Override public Nearable createFromParcel(Parcel source) {
      return new Nearable(source);
    }

    @Override public Nearable[] newArray(int size) {
      return new Nearable[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    // Same order as the reads in Nearable(Parcel). Enums and the date go as Serializable, so
    // nulls survive.
    super.writeToParcel(dest, flags);
    dest.writeString(identifier);
    // A null region is written as a null marker, and readParcelable gives null back for it.
    dest.writeParcelable(region, flags);
    // Enums and the Date go through writeSerializable, so their order here must match the casts in
    // Nearable(Parcel) exactly, or a cast will fail.
    dest.writeSerializable(firmwareState);
    dest.writeString(hardwareVersion);
    dest.writeString(firmwareVersion);
    dest.writeString(bootloaderVersion);
    dest.writeDouble(temperature);
    dest.writeSerializable(lastSeen);
    dest.writeInt(rssi);
    dest.writeByte(isMoving ? (byte) 1 : (byte) 0);
    dest.writeDouble(xAcceleration);
    dest.writeDouble(yAcceleration);
    dest.writeDouble(zAcceleration);
    dest.writeLong(currentMotionStateDuration);
    dest.writeLong(lastMotionStateDuration);
    dest.writeSerializable(batteryLevel);
    dest.writeSerializable(power);
    // Color and type are written last, after power, and must be read back in that same position.
    dest.writeSerializable(color);
    dest.writeSerializable(type);
  }

  private Nearable(Parcel in) {
    super(in);
    this.identifier = in.readString();
    // The BeaconRegion class loader lets readParcelable find that class's CREATOR.
    this.region = in.readParcelable(BeaconRegion.class.getClassLoader());
    this.firmwareState = (FirmwareState) in.readSerializable();
    this.hardwareVersion = in.readString();
    this.firmwareVersion = in.readString();
    this.bootloaderVersion = in.readString();
    this.temperature = in.readDouble();
    this.lastSeen = (Date) in.readSerializable();
    this.rssi = in.readInt();
    // Any non-zero byte reads as true; only 0 or 1 are written.
    this.isMoving = in.readByte() != 0;
    this.xAcceleration = in.readDouble();
    this.yAcceleration = in.readDouble();
    this.zAcceleration = in.readDouble();
    this.currentMotionStateDuration = in.readLong();
    this.lastMotionStateDuration = in.readLong();
    this.batteryLevel = (BatteryLevel) in.readSerializable();
    this.power = (BroadcastingPower) in.readSerializable();
    // The field initializers run right after super(in), so color and type first become UNKNOWN.
    // These reads then overwrite them with the parcelled values, which are null if they were null
    // when written.
    this.color = (Color) in.readSerializable();
    this.type = (NearableType) in.readSerializable();
  }
}
