/*
 * Collects filter requests keyed by packet type, region identifier or MiscFilter, and turns the
 * current set into one FilterList on demand.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

public interface FilterManager {

    void addFilter(PacketType packetType);

    void addFilter(BeaconRegion region);

    void addFilter(MirrorRegion mirrorRegion);

    /**
     * For filters, which are not based on iBeacon parameters or packet types.
     */
    void addFilter(MiscFilter filter);

    int size();

    void removeFilter(MiscFilter filter);

    void removeFilter(PacketType packetType);

    /**
     * Region filters are removed by identifier, for beacon and mirror regions alike.
     */
    void removeFilter(String regionId);

    FilterList createScanFiltersList();
}
