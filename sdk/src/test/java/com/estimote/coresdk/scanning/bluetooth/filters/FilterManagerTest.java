package com.estimote.coresdk.scanning.bluetooth.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.scanning.Ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {

  // Advertisements by name: iBeacon major 513 and 258, bootloader, Eddystone, nearable, mirror,
  // telemetry (service UUID 0xFE9A), telemetry with service data alone, and a device named "EST".
  private static final String[][] ADS = {
      {"ib513", Ble.IBEACON},
      {"ib258", "1aff4c000215 b9407f30f5f8466eaff925556b57fe6d 0102 0002 c5"},
      {"boot", "0909657374696d6f7465 0a160a18 00000000000000"},
      {"eddy", "0303aafe"},
      {"near", "05ff5d010102"},
      {"mirror", "04169afe06"},
      {"tlm", "03039afe 04169afe22"},
      {"tlmData", "04169afe22"},
      {"est", "0409455354"}};
  private static final UUID UUID = java.util.UUID.fromString("b9407f30-f5f8-466e-aff9-25556b57fe6d");

  @Test public void lollipopManagerBuildsFiltersPerPacketTypeRegionAndMiscFilter() {
    FilterManager manager = new FilterManagerFactory().getFilterManagerForAndroidVersion(21, new FilterFactoryImpl());
    manager.addFilter(PacketType.BEACON);
    manager.addFilter(PacketType.NEARABLE);
    manager.addFilter(PacketType.MIRROR);
    manager.addFilter(PacketType.EDDYSTONE_UID);
    manager.addFilter(new BeaconRegion("r", UUID, 513, null));
    manager.addFilter(MiscFilter.ALL_ESTIMOTE_BEACONS);
    assertEquals(6, manager.size());
    assertEquals("ib513 boot eddy near mirror est", passing(manager));
    manager.addFilter(PacketType.ESTIMOTE_LOCATION);
    manager.removeFilter(PacketType.NEARABLE);
    manager.removeFilter(MiscFilter.ALL_ESTIMOTE_BEACONS);
    manager.addFilter(new BeaconRegion("any", null, null, null));
    assertEquals("ib513 ib258 boot eddy mirror tlm", passing(manager));
    manager.removeFilter("any");
    manager.addFilter(new MirrorRegion("r"));
    manager.removeFilter(PacketType.EDDYSTONE_UID);
    manager.removeFilter(PacketType.ESTIMOTE_LOCATION);
    manager.addFilter(MiscFilter.ALL_ESTIMOTE_SERVICES);
    assertEquals("mirror tlm", passing(manager));
    manager.addFilter(PacketType.ESTIMOTE_TELEMETRY);
    assertEquals("mirror tlm tlmData", passing(manager));
  }

  @Test public void jellybeanManagerKeepsNoFilters() {
    FilterManagerFactory factory = new FilterManagerFactory();
    for (FilterManager manager : new FilterManager[]{
        factory.getFilterManagerForAndroidVersion(19, new FilterFactoryImpl()), factory.getDummyFilterManager()}) {
      manager.addFilter(PacketType.NEARABLE);
      manager.addFilter(new BeaconRegion("r", UUID, 513, null));
      assertEquals(0, manager.size());
      assertTrue(manager.createScanFiltersList().getFilters().isEmpty());
    }
  }

  private static String passing(FilterManager manager) {
    StringBuilder out = new StringBuilder();
    for (String[] ad : ADS) {
      ScanResult result = Ble.result(null, null, ad[1], -60, 0);
      for (ScanFilter filter : manager.createScanFiltersList().getFilters()) {
        if (filter.matches(result)) {
          out.append(ad[0]).append(' ');
          break;
        }
      }
    }
    return out.toString().trim();
  }
}
