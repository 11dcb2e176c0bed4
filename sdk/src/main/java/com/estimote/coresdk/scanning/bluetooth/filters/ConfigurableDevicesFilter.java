/*
 * Builds three hardware scan filters, each matching devices that list one service UUID among their
 * advertised services, and the scanner passes a device that lists any of them. It holds no state,
 * so every create() call returns a fresh, equal list.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ConfigurableDevicesFilter implements HardwareFilter {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    /**
     * This is the same UUID value that BeaconRegionFilter matches as bootloader service data, here
     * matched as an advertised service UUID instead.
     */
    private static final ParcelUuid OLD_PROXIMITY_UUID =
            new ParcelUuid(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));

    private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> create() {
        List<ScanFilter> scanFilters = new LinkedList<>();
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(ESTIMOTE_SERVICE_UUID).build());
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(OLD_PROXIMITY_UUID).build());
        scanFilters.add(new ScanFilter.Builder().setServiceUuid(EDDYSTONE_SERVICE_UUID).build());
        return scanFilters;
    }

    @Override
    public String toString() {
        return "ConfigurableDevicesFilter{}";
    }
}
