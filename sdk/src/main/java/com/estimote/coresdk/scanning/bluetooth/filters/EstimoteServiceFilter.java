/*
 * Supplies one hardware filter that passes any device listing the Estimote service UUID, with no
 * condition on service data. FilterFactoryImpl uses it for ESTIMOTE_LOCATION and for
 * ALL_ESTIMOTE_SERVICES.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Matches devices advertising the Estimote service UUID "0000FE9A-0000-1000-8000-00805F9B34FB".
 */

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteServiceFilter implements HardwareFilter {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    /**
     * Creates scan filter for the Estimote service UUID
     */
    @Override
    public List<ScanFilter> create() {
        // Unlike MirrorFilter and EstimoteTelemetryFilter, which look at service data under this
        // UUID, this checks only the advertised UUID list.
        return Collections.singletonList(new ScanFilter.Builder()
                                                 .setServiceUuid(ESTIMOTE_SERVICE_UUID)
                                                 .build());
    }

    @Override
    public String toString() {
        return "EstimoteServiceFilter{}";
    }
}
