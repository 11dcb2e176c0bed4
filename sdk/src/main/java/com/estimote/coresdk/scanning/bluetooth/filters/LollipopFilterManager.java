/*
 * Keeps three maps of HardwareFilters, by packet type, region identifier and MiscFilter, filled
 * through FilterFactory when filters are added. createScanFiltersList walks them in that order and
 * concatenates each filter's ScanFilters into one FilterList. Adding under an existing key
 * replaces the old entry, and nothing is deduplicated across maps.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.bluetooth.le.ScanFilter;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds hardware scan filters, which were introduced in Lollipop.
 */
class LollipopFilterManager implements FilterManager {

    private static final boolean DBG = false;

    private final FilterFactory filterFactory;

    private final Map<PacketType, HardwareFilter> packetFilters;

    // one filter per region identifier
    private final Map<String, HardwareFilter> regionFilters;

    private final Map<MiscFilter, HardwareFilter> miscFilters;

    public LollipopFilterManager(FilterFactory filterFactory) {
        this.filterFactory = filterFactory;
        packetFilters = new HashMap<>();
        regionFilters = new HashMap<>();
        miscFilters = new HashMap<>();
    }

    @Override
    public void addFilter(PacketType packetType) {
        // The HardwareFilter is chosen here; its ScanFilters are built only when
        // createScanFiltersList runs.
        packetFilters.put(packetType, filterFactory.getFilter(packetType));
    }

    @Override
    public void addFilter(BeaconRegion region) {
        regionFilters.put(region.getIdentifier(), filterFactory.getFilter(region));
    }

    @Override
    public void addFilter(MirrorRegion region) {
        // Beacon and mirror regions share one map, so a mirror region with the same identifier as
        // a beacon region replaces its filter.
        regionFilters.put(region.getIdentifier(), filterFactory.getFilter(region));
    }

    @Override
    public void addFilter(MiscFilter filter) {
        miscFilters.put(filter, filterFactory.getFilter(filter));
    }

    @Override
    public int size() {
        // Counts stored HardwareFilters, not ScanFilters: one beacon region counts 1 yet yields 2
        // ScanFilters.
        return packetFilters.size() + regionFilters.size() + miscFilters.size();
    }

    @Override
    public void removeFilter(MiscFilter filter) {
        miscFilters.remove(filter);
    }

    @Override
    public void removeFilter(PacketType packetType) {
        packetFilters.remove(packetType);
    }

    @Override
    public void removeFilter(String identifier) {
        regionFilters.remove(identifier);
    }

    @Override
    public FilterList createScanFiltersList() {
        // HashMap order is unspecified within each group, and duplicates stay: ESTIMOTE_LOCATION
        // plus ALL_ESTIMOTE_SERVICES give the same service UUID filter twice. With nothing added,
        // the list is empty.
        List<ScanFilter> scanFilters = new LinkedList<>();

        for (HardwareFilter filter: packetFilters.values()) {
            L.d(DBG, "Creating filter " + filter.toString());
            scanFilters.addAll(filter.create());
        }

        for (HardwareFilter filter: regionFilters.values()) {
            L.d(DBG, "Creating filter " + filter.toString());
            scanFilters.addAll(filter.create());
        }

        for (HardwareFilter filter: miscFilters.values()) {
            L.d(DBG, "Creating filter " + filter.toString());
            scanFilters.addAll(filter.create());
        }

        return new FilterList(scanFilters);
    }
}
