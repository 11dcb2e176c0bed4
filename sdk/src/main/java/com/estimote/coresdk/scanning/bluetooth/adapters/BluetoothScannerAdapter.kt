package com.estimote.coresdk.scanning.bluetooth.adapters

import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams

/**
 * Starts and stops Bluetooth LE scans; results go to the callback given at creation.
 */
interface BluetoothScannerAdapter {

    /** Whether results can be delivered in batches (report delay above 0). */
    val isBatchScanAvailable: Boolean

    /** Delivers batched results still held by the controller. */
    fun flushBatchScan()

    /** @return true if the scan started */
    fun start(scanParams: EstimoteScanParams): Boolean

    fun stop()

    fun destroy()
}
