/*
 * Read-only holder for the ScanFilters a FilterManager produces.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import java.util.Collections;
import java.util.List;

public class FilterList {

    private final List<ScanFilter> filters;

    public FilterList() {
        filters = Collections.emptyList();
    }

    public FilterList(List<ScanFilter> filters) {
        // The wrapper is a view, so the caller must not change the passed list afterwards.
        this.filters = Collections.unmodifiableList(filters);
    }

    public List<ScanFilter> getFilters() {
        return filters;
    }
}
