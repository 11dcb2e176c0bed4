/*
 * Builds the hardware filter returned for the MIRROR packet type and for every mirror region;
 * FilterFactoryImpl ignores the region's values.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

@TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
class MirrorFilter implements HardwareFilter {

    private final static ParcelUuid ESTIMOTE_SERVICE_UUID =
            new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    @Override
    public List<ScanFilter> create() {
        return Collections.singletonList(createMirrorFilter());
    }

    private static ScanFilter createMirrorFilter() {
        ScanFilter.Builder filter = new ScanFilter.Builder();
        // Unmasked data matches as a prefix: service data under the Estimote service UUID passes
        // when its first byte is 0x06, whatever follows.
        byte[] data = new byte[]{0x06};
        filter.setServiceData(ESTIMOTE_SERVICE_UUID, data);
        return filter.build();
    }

    @Override
    public String toString() {
        return "MirrorFilter{}";
    }
}
