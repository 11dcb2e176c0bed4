/*
 * Builds the hardware filter for the ESTIMOTE_TELEMETRY packet type: a device passes when it
 * carries service data under the Estimote service UUID.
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
class EstimoteTelemetryFilter implements HardwareFilter {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    private static final int FRAME_TYPE = 0x02;

    @Override
    public List<ScanFilter> create() {
        List<ScanFilter> filters = new LinkedList<>();
        filters.add(createFilterForFrameA());
        return filters;
    }

    private ScanFilter createFilterForFrameA() {
        // An empty data array with no mask compares no bytes, so service data of any length for
        // the UUID passes, but a device that has none is rejected.
        return new ScanFilter.Builder()
                .setServiceData(ESTIMOTE_SERVICE_UUID, new byte[0])
                .build();
    }

    @Override
    public String toString() {
        return "EstimoteTelemetryFilter{}";
    }
}
