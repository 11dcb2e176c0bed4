package com.estimote.coresdk.recognition.packets;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;

/**
 * A raw Eddystone-EID frame, before EidResolver turns it into an Eddystone packet. Equality and
 * hash depend only on the EID, so EidResolver asks the cloud once per ephemeral id.
 */
public class EddystoneEIDFrame {

  public final MacAddress macAddress;
  public final int calibratedTxPower;
  public final int rssi;
  /** The 8-byte ephemeral identifier. */
  public final ByteString eid;

  public EddystoneEIDFrame(MacAddress macAddress, int calibratedTxPower, int rssi, ByteString eid) {
    this.macAddress = Preconditions.checkNotNull(macAddress, "macAddress == null");
    this.calibratedTxPower = calibratedTxPower;
    this.rssi = rssi;
    this.eid = Preconditions.checkNotNull(eid, "eid == null");
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    return eid.equals(((EddystoneEIDFrame) o).eid);
  }

  @Override public int hashCode() {
    return eid.hashCode();
  }

  @Override public String toString() {
    return "EddystoneEIDFrame{macAddress=" + macAddress + ", calibratedTxPower="
        + calibratedTxPower + ", rssi=" + rssi + ", eid=" + eid.hex() + '}';
  }
}
