package com.estimote.coresdk.recognition.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;

/**
 * A 6-byte Bluetooth MAC address. Reads "AA:BB:CC:DD:EE:FF" as well as plain hex, so the form
 * BluetoothDevice gives and the form the cloud sends end up equal.
 */
public class MacAddress implements Parcelable {

  private static final int LENGTH = 6;

  private final ByteString bytes;

  private MacAddress(ByteString bytes) {
    if (bytes.size() != LENGTH) {
      throw new IllegalArgumentException("MAC address must have 6 bytes: " + bytes.hex());
    }
    this.bytes = bytes;
  }

  /**
   * Colons and dashes are dropped and case is ignored. Anything that is not 12 hex digits throws
   * IllegalArgumentException.
   */
  public static MacAddress fromString(String address) {
    Preconditions.checkNotNull(address, "address == null");
    return new MacAddress(ByteString.decodeHex(address.replaceAll("[:-]", "").toLowerCase()));
  }

  /** Lowercase hex without separators, for example "aabbccddeeff". */
  public String toHexString() {
    return bytes.hex();
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return bytes.equals(((MacAddress) o).bytes);
  }

  @Override public int hashCode() {
    return bytes.hashCode();
  }

  /** Uppercase with colons, the way Android prints addresses. */
  @Override public String toString() {
    String hex = bytes.hex().toUpperCase();
    StringBuilder sb = new StringBuilder(17);
    for (int i = 0; i < hex.length(); i += 2) {
      if (i > 0) sb.append(':');
      sb.append(hex, i, i + 2);
    }
    return sb.toString();
  }

  public static final Parcelable.Creator<MacAddress> CREATOR = new Parcelable.Creator<MacAddress>() {
    @Override public MacAddress createFromParcel(Parcel source) {
      return new MacAddress(ByteString.of(source.createByteArray()));
    }

    @Override public MacAddress[] newArray(int size) {
      return new MacAddress[size];
    }
  };

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeByteArray(bytes.toByteArray());
  }
}
