package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import java.util.List;

/**
 * Returned lists may be immutable, so callers copy entries rather than modify them.
 */
public interface HardwareFilter {

    /**
     * @return list of filters, may be empty (if there's no hardware equivalent) or "compound"
     * (if several filters are needed to satisfy specified conditions)
     */
    List<ScanFilter> create();
}
