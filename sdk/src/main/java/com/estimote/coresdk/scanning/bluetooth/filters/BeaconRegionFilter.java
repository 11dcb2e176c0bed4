/*
 * Turns one BeaconRegion into two Android hardware scan filters, one for devices in bootloader
 * mode and one for the region's iBeacon manufacturer payload. Both are rebuilt from the stored
 * region on each create() call, and the scanner passes a device that matches either.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class BeaconRegionFilter implements HardwareFilter {

    // service data advertised by beacons in bootloader mode
    private static final ParcelUuid BEACON_SERVICE_DATA =
            ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * The zero mask compares no byte, but the scanner still needs at least this many bytes of that
     * service data before it reports a match.
     */
    private static final int BOOTLOADER_SERVICE_DATA_LENGTH = 7;

    private static final int ESTIMOTE_MANUFACTURER_ID = 0x15D;

    private final BeaconRegion region;


    BeaconRegionFilter(BeaconRegion region) {
        Preconditions.checkNotNull(region, "Beacon region cannot be null");
        this.region = region;
    }

    @Override
    public List<ScanFilter> create() {
        List<ScanFilter> filters = new LinkedList<>();
        filters.add(createBootloaderFilter());
        filters.add(createRegionBasedFilter(region));
        return filters;
    }

    private static ScanFilter createBootloaderFilter() {
        return new ScanFilter.Builder()
                .setDeviceName("estimote")
                .setServiceData(BEACON_SERVICE_DATA,
                                new byte[BOOTLOADER_SERVICE_DATA_LENGTH],
                                new byte[BOOTLOADER_SERVICE_DATA_LENGTH])
                .build();
    }

    private static ScanFilter createRegionBasedFilter(BeaconRegion beaconRegion) {
        ScanFilter.Builder filter = new ScanFilter.Builder();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(output);
        try {
            // iBeacon prefix
            dout.write(0x02);
            dout.write(0x15);

            // Unmasked data matches as a prefix, so fields are written only while each earlier one
            // is set: UUID, then major, then minor. With no UUID, just the two prefix bytes remain
            // and any such payload passes.
            if (beaconRegion.getProximityUUID() != null) {
                // Sixteen big-endian bytes, high half first, keep the UUID's usual byte order.
                ByteBuffer buffer = ByteBuffer.allocate(16);
                buffer.putLong(beaconRegion.getProximityUUID().getMostSignificantBits());
                buffer.putLong(beaconRegion.getProximityUUID().getLeastSignificantBits());
                dout.write(buffer.array());

                if (beaconRegion.getMajor() != null) {
                    // writeShort puts the high byte first, so major 1 becomes 0x00 0x01. Minor
                    // needs major, since its bytes would otherwise sit where major is expected.
                    dout.writeShort(beaconRegion.getMajor());
                    if (beaconRegion.getMinor() != null) {
                        dout.writeShort(beaconRegion.getMinor());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // iBeacon data is advertised under manufacturer id 76
        filter.setManufacturerData(76, output.toByteArray());
        return filter.build();
    }

    @Override
    public String toString() {
        return "BeaconRegionFilter{" +
                "region=" + region +
                '}';
    }
}
