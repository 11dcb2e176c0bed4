/*
 * Produces a single hardware scan filter that lets through only devices listing the Eddystone
 * service UUID among their advertised services. FilterFactoryImpl returns it for all five
 * Eddystone packet types.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EddystoneFilter implements HardwareFilter {

    private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000feaa-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> create() {
        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
        scanFilter.setServiceUuid(EDDYSTONE_SERVICE_UUID);
        // The singleton list cannot be modified by the caller.
        return Collections.singletonList(scanFilter.build());
    }

    @Override
    public String toString() {
        return "EddystoneFilter{}";
    }
}
