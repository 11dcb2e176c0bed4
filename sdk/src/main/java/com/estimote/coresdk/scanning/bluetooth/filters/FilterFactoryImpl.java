/*
 * Chooses the HardwareFilter for each request and returns a new instance on each call, so the
 * filters a manager holds share nothing. Requests with no matching case fall back to NullFilter,
 * whose empty list adds no hardware condition.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.observation.region.mirror.MirrorRegion;
import com.estimote.coresdk.recognition.packets.PacketType;

public class FilterFactoryImpl implements FilterFactory {

    @Override
    public HardwareFilter getFilter(PacketType packetType) {
        HardwareFilter filter;
        // Switching on a null enum throws NullPointerException. Several cases share one branch;
        // for example, EDDYSTONE_URL falls through to the shared EddystoneFilter case.
        switch (packetType) {
            case EDDYSTONE_GENERAL:
            case EDDYSTONE_EID:
            case EDDYSTONE_TELEMETRY:
            case EDDYSTONE_UID:
            case EDDYSTONE_URL:
                filter = new EddystoneFilter();
                break;
            case NEARABLE:
                filter = new NearableFilter();
                break;
            case MIRROR:
                filter = new MirrorFilter();
                break;
            case ESTIMOTE_LOCATION:
                filter = new EstimoteServiceFilter();
                break;
            case ESTIMOTE_TELEMETRY:
                filter = new EstimoteTelemetryFilter();
                break;
            default:
                filter = new NullFilter();
        }

        return filter;
    }

    @Override
    public HardwareFilter getFilter(BeaconRegion region) {
        return new BeaconRegionFilter(region);
    }

    @Override
    public HardwareFilter getFilter(MirrorRegion mirrorRegion) {
        // The region's values are not used, so every mirror region gets the same service data
        // filter.
        return new MirrorFilter();
    }

    @Override
    public HardwareFilter getFilter(MiscFilter filter) {
        HardwareFilter output;
        switch (filter) {
            case ALL_ESTIMOTE_BEACONS:
                output = new EstimoteBeaconsFilter();
                break;
            case ALL_ESTIMOTE_SERVICES:
                output = new EstimoteServiceFilter();
                break;
            default:
                // Keeps output assigned for enum values without a case.
                output = new NullFilter();
        }

        return output;
    }
}
