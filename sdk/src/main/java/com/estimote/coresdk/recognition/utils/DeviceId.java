package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;

/**
 * Identifier of a device, of any length: 16 bytes for location beacons and mirrors, 8 for
 * nearables, 6 where a MAC stands in for it. Two ids are equal when their bytes are.
 */
public class DeviceId implements Parcelable {

  private final ByteString bytes;

  private DeviceId(ByteString bytes) {
    if (bytes.size() == 0) {
      throw new IllegalArgumentException("Device ID cannot be empty");
    }
    this.bytes = bytes;
  }

  /** Case is ignored. An empty string, an odd length or a non-hex digit throws. */
  public static DeviceId fromString(String hex) {
    Preconditions.checkNotNull(hex, "hex == null");
    return new DeviceId(ByteString.decodeHex(hex.toLowerCase()));
  }

  /** The array is copied, so later changes to it do not alter the id. */
  public static DeviceId fromBytes(byte[] bytes) {
    Preconditions.checkNotNull(bytes, "bytes == null");
    return new DeviceId(ByteString.of(bytes));
  }

  /** Lowercase hex, the form fromString reads and the cloud uses. */
  public String toHexString() {
    return bytes.hex();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return bytes.equals(((DeviceId) o).bytes);
  }

  @Override public int hashCode() {
    return bytes.hashCode();
  }

  @Override public String toString() {
    return toHexString();
  }

  public static final Parcelable.Creator<DeviceId> CREATOR = new Parcelable.Creator<DeviceId>() {
    @Override public DeviceId createFromParcel(Parcel source) {
      return new DeviceId(ByteString.of(source.createByteArray()));
    }

    @Override public DeviceId[] newArray(int size) {
      return new DeviceId[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(bytes.toByteArray());
  }
}
