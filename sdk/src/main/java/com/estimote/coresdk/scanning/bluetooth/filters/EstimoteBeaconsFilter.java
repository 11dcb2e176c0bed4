/*
 * Supplies the hardware filter used for ALL_ESTIMOTE_BEACONS: one ScanFilter on the advertised
 * device name.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class EstimoteBeaconsFilter implements HardwareFilter {

    @Override
    public List<ScanFilter> create() {
        List<ScanFilter> filters = new LinkedList<>();
        // builds basic filter for all Estimote beacons
        filters.add(new ScanFilter.Builder().setDeviceName("EST").build());
        // ScanFilter compares the full name, so a device named exactly EST passes while longer
        // names do not.
        return filters;
    }

    @Override
    public String toString() {
        return "EstimoteBeaconsFilter{}";
    }
}
