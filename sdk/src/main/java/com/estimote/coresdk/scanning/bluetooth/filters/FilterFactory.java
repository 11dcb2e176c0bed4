/*
 * Maps each kind of scan request (a packet type, a beacon or mirror region, or a MiscFilter) to
 * the HardwareFilter that LollipopFilterManager stores and later expands into ScanFilters.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

interface FilterFactory {

    HardwareFilter getFilter(PacketType packetType);

    HardwareFilter getFilter(BeaconRegion region);

    HardwareFilter getFilter(MirrorRegion mirrorRegion);

    HardwareFilter getFilter(MiscFilter filter);
}
