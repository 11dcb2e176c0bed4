package com.estimote.coresdk.scanning.bluetooth.filters;

/**
 * For filters, which are not based on iBeacon parameters or packet types.
 */
enum MiscFilter {
    /**
     * Each constant needs a case in FilterFactoryImpl, or it maps to NullFilter.
     */
    ALL_ESTIMOTE_BEACONS,
    ALL_ESTIMOTE_SERVICES
}
