package com.estimote.coresdk.recognition.packets;

/**
 * Kinds of packets the tracker keeps apart. The text starts every packet's unique key.
 */
public enum PacketType {
  BEACON("beacon"),
  NEARABLE("nearable"),
  MIRROR("mirror"),
  CONFIGURABLE_DEVICE("configurable_device"),
  ESTIMOTE_LOCATION("estimote_location"),
  ESTIMOTE_TELEMETRY("estimote_telemetry"),
  EDDYSTONE_GENERAL("eddystone"),
  EDDYSTONE_UID("eddystone_uid"),
  EDDYSTONE_URL("eddystone_url"),
  EDDYSTONE_TELEMETRY("eddystone_telemetry"),
  EDDYSTONE_EID("eddystone_eid");

  public final String text;

  PacketType(String text) {
    this.text = text;
  }
}
