package com.estimote.coresdk.scanning.bluetooth.filters;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

/**
 * Filter manager that keeps no filters and always produces an empty filter list.
 */
class JellybeanFilterManager implements FilterManager {

    /**
     * In Jellybean filters are not supported
     **/
    @Override
    public void addFilter(PacketType packetType) {
        // do nothing
    }

    @Override
    public void addFilter(BeaconRegion region) {
        // do nothing
    }

    @Override
    public void addFilter(MirrorRegion region) {
        // do nothing
    }

    @Override
    public void addFilter(MiscFilter filter) {
        // do nothing
    }

    @Override
    public int size() {
        // Stays 0 after any add, because nothing is stored.
        return 0;
    }

    /**
     * Nothing is stored, so removal has nothing to do.
     */
    @Override
    public void removeFilter(MiscFilter filter) {
    }

    @Override
    public void removeFilter(PacketType packetType) {
    }

    @Override
    public void removeFilter(String regionId) {
    }

    @Override
    public FilterList createScanFiltersList() {
        // Always empty, so the scan is not narrowed by hardware filters.
        return new FilterList();
    }
}
