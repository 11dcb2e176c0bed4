/*
 * Holds one sighting of a device as a CONFIGURABLE_DEVICE packet: its type, id, MAC, firmware and
 * bootloader versions, shake, button and close flags, signal readings and discovery time. The full
 * constructor converts discoveryTime, in milliseconds since device boot, into a wall-clock
 * timestamp. The short constructor leaves the flags false and the signal and time fields null.
 * equals and hashCode rest on deviceId alone, and getUniqueKey joins the packet type text with the
 * id's hex. writeToParcel and the Parcel constructor must keep the same field order, and timestamp
 * is the only time value carried between them.
 */
package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.util.Date;

public class ConfigurableDevice extends Packet {

  /** Type of the device. */
  public final DeviceType type;

  /** {@link DeviceId} of this device. */
  public final DeviceId deviceId;

  /** {@link MacAddress} of this device. */
  public final MacAddress macAddress;

  /** Configurable device firmware version. */
  public final String appVersion;

  /** Configurable device bootloader version. */
  public final String bootloaderVersion;

  /** Indicates if the device was shaken. */
  public final boolean isShaken;

  /** Indicates if the device's button was pressed. */
  public final boolean isButtonPressed;

  /**
   * Set from the constructor argument, or false in the short constructor; carried as one byte in a
   * parcel.
   */
  public final boolean isClose;

  /** The RSSI value at the time this device was discovered. */
  public final Integer rssi;

  /** The transmission power value at the time this device was discovered. */
  public final Integer txPower;

  /** Discovery time in milliseconds since device boot; nullable. */
  @Deprecated
  public final Long discoveryTime;

  /** Timestamp of discovery. */
  public final Date timestamp;

  /**
   * type, deviceId, macAddress and both versions are rejected when null before any field is set;
   * rssi, txPower and discoveryTime may be null.
   */
  public ConfigurableDevice(
      DeviceType type,
      DeviceId deviceId,
      MacAddress macAddress,
      String appVersion,
      String bootloaderVersion,
      boolean isShaken,
      boolean isButtonPressed,
      boolean isClose,
      Integer rssi,
      Integer txPower,
      Long discoveryTime) {
    super(PacketType.CONFIGURABLE_DEVICE);

    Preconditions.checkNotNull(type, "Device type cannot be null");
    Preconditions.checkNotNull(deviceId, "Device ID cannot be null");
    Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
    Preconditions.checkNotNull(appVersion, "App version cannot be null");
    Preconditions.checkNotNull(bootloaderVersion, "Bootloader version cannot be null");

    this.type = type;
    this.deviceId = deviceId;
    this.macAddress = macAddress;
    this.appVersion = appVersion;
    this.bootloaderVersion = bootloaderVersion;
    this.isShaken = isShaken;
    this.isButtonPressed = isButtonPressed;
    this.isClose = isClose;
    this.rssi = rssi;
    this.txPower = txPower;
    this.discoveryTime = discoveryTime;

    // Boot time is taken as now minus uptime; for example, now 1,000,000 ms, uptime 400,000 and
    // discoveryTime 390,000 give a timestamp of 990,000, which is 10 s before construction.
    if (discoveryTime != null) {
      long currentTimeSinceEpochInMillis = System.currentTimeMillis();
      long timeSinceBootInMillis = SystemClock.elapsedRealtime();
      this.timestamp = new Date(currentTimeSinceEpochInMillis - timeSinceBootInMillis +
          discoveryTime);
    } else {
      // Without discoveryTime, the construction time stands in for the discovery time.
      this.timestamp = new Date();
    }
  }

  /**
   * Unlike the full constructor called with a null discoveryTime, this one leaves timestamp null
   * rather than setting it to now.
   */
  public ConfigurableDevice(
      DeviceType type,
      DeviceId deviceId,
      MacAddress macAddress,
      String appVersion,
      String bootloaderVersion) {
    super(PacketType.CONFIGURABLE_DEVICE);

    Preconditions.checkNotNull(type, "Device type cannot be null");
    Preconditions.checkNotNull(deviceId, "Device ID cannot be null");
    Preconditions.checkNotNull(macAddress, "MAC address cannot be null");
    Preconditions.checkNotNull(appVersion, "App version cannot be null");
    Preconditions.checkNotNull(bootloaderVersion, "Bootloader version cannot be null");

    this.type = type;
    this.deviceId = deviceId;
    this.macAddress = macAddress;
    this.appVersion = appVersion;
    this.bootloaderVersion = bootloaderVersion;
    this.isShaken = false;
    this.isButtonPressed = false;
    this.isClose = false;
    this.rssi = null;
    this.txPower = null;
    this.discoveryTime = null;
    this.timestamp = null;
  }

  @Override
  public String getUniqueKey() {
    // Only the type text and deviceId go in, so sightings of one device share a key whatever their
    // MAC, versions or signal.
    return packetType.text + "-" + deviceId.toHexString();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    // getClass rather than instanceof, so a subclass instance never equals a plain
    // ConfigurableDevice.
    if (o == null || getClass() != o.getClass()) return false;

    ConfigurableDevice that = (ConfigurableDevice) o;

    // Two sightings of one device with different RSSI, flags or timestamp count as equal.
    return deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null;

  }

  @Override public int hashCode() {
    return deviceId != null ? deviceId.hashCode() : 0;
  }

  public static final Parcelable.Creator<ConfigurableDevice> CREATOR =
      new Parcelable.Creator<ConfigurableDevice>() {
        @Override
        public ConfigurableDevice createFromParcel(Parcel in) {
          return new ConfigurableDevice(in);
        }

        @Override
        public ConfigurableDevice[] newArray(int size) {
          return new ConfigurableDevice[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Stored as an ordinal and read back through DeviceType.values(), so the writer and reader
    // must share the same enum order.
    dest.writeInt(this.type.ordinal());
    dest.writeParcelable(this.deviceId, flags);
    dest.writeParcelable(this.macAddress, flags);
    dest.writeString(this.appVersion);
    dest.writeString(this.bootloaderVersion);
    dest.writeByte(this.isShaken ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isButtonPressed ? (byte) 1 : (byte) 0);
    dest.writeByte(this.isClose ? (byte) 1 : (byte) 0);
    // writeValue rather than writeInt so that null Integers survive the round trip.
    dest.writeValue(this.rssi);
    dest.writeValue(this.txPower);
    // Only the wall-clock timestamp is written, or null. discoveryTime is not stored and is worked
    // out again when read.
    dest.writeValue(this.timestamp != null ? this.timestamp.getTime() : null);
  }

  private ConfigurableDevice(Parcel in) {
    super(in);

    // Reads must follow writeToParcel's order exactly; any mismatch shifts every later field.
    this.type = DeviceType.values()[in.readInt()];
    this.deviceId = in.readParcelable(ConfigurableDevice.class.getClassLoader());
    this.macAddress = in.readParcelable(ConfigurableDevice.class.getClassLoader());
    this.appVersion = in.readString();
    this.bootloaderVersion = in.readString();
    this.isShaken = in.readByte() != 0;
    this.isButtonPressed = in.readByte() != 0;
    this.isClose = in.readByte() != 0;
    this.rssi = (Integer) in.readValue(Integer.class.getClassLoader());
    this.txPower = (Integer) in.readValue(Integer.class.getClassLoader());
    // Null when the writer's timestamp was null, which is the short constructor's case.
    Long time = (Long) in.readValue(Long.class.getClassLoader());
    this.timestamp = time != null ? new Date(time) : null;
    // This is the reverse of the constructor's conversion, taken against the current clocks. After
    // a round trip discoveryTime is set whenever the timestamp is, even when it was null before.
    this.discoveryTime = time != null ? timestamp.getTime() -
        (System.currentTimeMillis() - SystemClock.elapsedRealtime()) : null;
  }

  /**
   * discoveryTime is left out; only the derived timestamp is shown.
   */
  @Override public String toString() {
    return "ConfigurableDevice{"
        + "type="
        + type
        + ", deviceId="
        + deviceId
        + ", macAddress="
        + macAddress
        + ", appVersion='"
        + appVersion
        + '\''
        + ", bootloaderVersion='"
        + bootloaderVersion
        + '\''
        + ", isShaken="
        + isShaken
        + ", isButtonPressed="
        + isButtonPressed
        + ", isClose="
        + isClose
        + ", rssi="
        + rssi
        + ", txPower="
        + txPower
        + ", timestamp="
        + timestamp
        + '}';
  }
}
