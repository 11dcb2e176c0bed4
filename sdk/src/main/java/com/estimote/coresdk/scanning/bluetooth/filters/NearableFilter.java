/*
 * Builds the hardware filter for the NEARABLE packet type from manufacturer-specific data.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;

import java.util.Collections;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class NearableFilter implements HardwareFilter {

    private static final int ESTIMOTE_MANUFACTURER_ID = 0x15D;

    @Override
    public List<ScanFilter> create() {
        return Collections.singletonList(createNearableFilter());
    }

    private ScanFilter createNearableFilter() {
        ScanFilter.Builder scanFilter = new ScanFilter.Builder();
        // Empty data with no mask compares no bytes, so any device carrying manufacturer data of
        // any length under this id passes, and devices without it are rejected.
        scanFilter.setManufacturerData(ESTIMOTE_MANUFACTURER_ID, new byte[0]);
        return scanFilter.build();
    }

    @Override
    public String toString() {
        return "NearableFilter{}";
    }
}
