package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

// empty filter for packet types which don't require any hardware filter

class NullFilter implements HardwareFilter {

    @Override
    public List<ScanFilter> create() {
        // Contributes nothing, so a manager holding only NullFilters produces an empty list.
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "NullFilter{}";
    }
}
