/*
 * Round-trips packets and cloud models that implement Parcelable through a Parcel and compares
 * what comes back. trip writes with writeParcelable, rewinds, reads with the object's own class
 * loader, and fails unless the read consumed exactly the bytes written. Most objects are compared
 * by toString; the Eddystone is compared with equals and field by field, and the nearable's region
 * text is compared separately.
 */
package com.estimote.coresdk.recognition.packets;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry.Duration;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry.Vector;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ParcelablesTest {

  // Reads back what was written, all of it and no more.
  private static <T extends Parcelable> T trip(T in) {
    Parcel parcel = Parcel.obtain();
    // writeParcelable records the class name first, which is why readParcelable needs a class
    // loader to find the type again.
    parcel.writeParcelable(in, 0);
    // Rewinding is required: reading starts at the current position, which is the end after
    // writing.
    parcel.setDataPosition(0);
    T out = parcel.readParcelable(in.getClass().getClassLoader());
    // A field written but not read back, or read beyond what was written, leaves the position
    // short of or past the data size.
    assertEquals(parcel.dataSize(), parcel.dataPosition());
    parcel.recycle();
    return out;
  }

  @Test public void everyParcelableComesBackWithItsFields() {
    MacAddress mac = MacAddress.fromString("d0:d3:fa:86:ca:76");
    DeviceId id = DeviceId.fromString("0123456789abcdef0123456789abcdef");
    Date date = new Date(1700000000123L);
    UUID uuid = UUID.fromString("d0d3fa86-ca76-45ec-9bd9-6af43d8a2f5b");
    Nearable nearable = new Nearable("3d8a2f5b7c19e4a0", new BeaconRegion("n", uuid, 31769, 58528),
        Nearable.FirmwareState.APP, "D3.4", "SA1.0.0", "SB1.0.0", 21.5, date, -70, true, 1000, -1000,
        15.625, 120, 1209600, Nearable.BatteryLevel.MEDIUM, BroadcastingPower.LEVEL_7);
    nearable.color = Color.BLUE;
    // Both ConfigurableDevice constructors appear, and the telemetry passes null for two
    // arguments, so the shorter form and the null values also go through writing and reading.
    Parcelable[] all = {
        new Firmware("A3.2.0", "D3.4", "/a.hex", "/r.hex", "Fixes"),
        new DeviceFirmware("4.14.0", "J1.3", "/f.bin", "log", "2024-01-02", "ab12", "s7", "b3", "a5"),
        new ConfigurableDevice(DeviceType.NEARABLE, id, mac, "3.2.1", "1.2.4", true, false, true, -60, -12, 5000L),
        new ConfigurableDevice(DeviceType.LOCATION_BEACON, id, mac, "3.2.1", "1.2.4"),
        new Beacon(uuid, mac, 258, 65281, -59, -61, date),
        nearable,
        new Mirror(id, mac, -70, -60, false, date),
        new EstimoteTelemetry(id, -75, new Vector(0.5, -0.25, 1), null, 12.5, 21.75, null, 3.1, true,
            new Duration(TimeUnit.MINUTES, 3), new Duration(TimeUnit.HOURS, 2), new Duration(TimeUnit.DAYS, 9), true, false)};
    for (Parcelable in : all) {
      assertEquals(in.toString(), trip(in).toString());
    }
    assertEquals(nearable.region.toString(), trip(nearable).region.toString());

    // Built with telemetry and an EID attached; the asserts below check the packet type the
    // telemetry gives and the nested telemetry and beacon after the trip.
    Eddystone in = new Eddystone(mac, -10, -80, date, "ns", "inst", "http://x", 42L,
        new EddystoneTelemetry(0, 3000, 21.5, 1000, 60000),
        new EddystoneEID("0102030405060708", new Beacons.Beacon("beacons/4!0102030405060708")));
    Eddystone out = trip(in);
    assertEquals(in, out);
    assertEquals(PacketType.EDDYSTONE_TELEMETRY, out.getPacketType());
    assertEquals(-10, out.calibratedTxPower);
    assertEquals(-80, out.rssi);
    assertEquals(date, out.timestamp);
    assertEquals(42L, (long) out.telemetryLastSeenMillis);
    assertEquals(in.telemetry.toString(), out.telemetry.toString());
    assertEquals(in.eid.beacon.toString(), out.eid.beacon.toString());
  }
}
