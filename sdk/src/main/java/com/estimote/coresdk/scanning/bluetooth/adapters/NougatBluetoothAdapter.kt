/*
 * Runs Bluetooth LE scans through the platform scanner and forwards each result to a
 * BluetoothScanScheduler.ScannerCallback. start builds hardware filters and scan settings from
 * EstimoteScanParams; stop flushes queued batch results, then stops; destroy only stops. One
 * ScanCallback, made at construction, serves start, flush and stop, and only batch deliveries end
 * a scan cycle on the callback.
 */
package com.estimote.coresdk.scanning.bluetooth.adapters

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Build
import android.os.SystemClock
import com.estimote.coresdk.common.internal.time.SystemTime
import com.estimote.coresdk.common.internal.utils.L
import com.estimote.coresdk.scanning.bluetooth.filters.FilterList
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams
import com.estimote.coresdk.scanning.internal.DeviceUtils
import com.estimote.coresdk.scanning.scheduling.BluetoothScanScheduler
import java.util.concurrent.TimeUnit

@TargetApi(Build.VERSION_CODES.N)
internal class NougatBluetoothAdapter(private val bluetoothAdapter: BluetoothAdapter,
                                      private val bluetoothLeScanner: BluetoothLeScanner,
                                      private val timer: SystemTime,
                                      private val callback: BluetoothScanScheduler.ScannerCallback) : BluetoothScannerAdapter {

    private val TOO_MANY_FILTERS_ERROR = -99
    private var DBG = false
    private var lastScanParameters: EstimoteScanParams? = null
    /**
     * Reset when each batch arrives and used only to log the interval since the previous batch.
     */
    private var lastBatchScanTime = timer.elapsedRealtime
    /**
     * Kept as one instance because the platform scanner ties flushPendingScanResults and stopScan
     * to the callback given to startScan; a fresh callback would not stop the running scan.
     */
    private val androidScanCallback: ScanCallback = createScanCallback()

    /**
     * True only when the chip supports offloaded batching and DeviceUtils allows batch mode; start
     * also passes it on to decide whether delayed, batched reporting is requested.
     */
    override val isBatchScanAvailable: Boolean
        get() = bluetoothAdapter.isOffloadedScanBatchingSupported && DeviceUtils.canUseBatchScanMode()

    @SuppressLint("NewApi")
    override fun flushBatchScan() {
        if (isBatchScanAvailable && androidScanCallback != null) {
            L.d("Flushing pending batch scan.")
            // Makes the scanner deliver queued results now through onBatchScanResults instead of
            // waiting out the report delay.
            bluetoothLeScanner.flushPendingScanResults(androidScanCallback)
        }
    }

    /**
     * Schedule Bluetooth LE scan. Callback results will get delivered through callback.
     *
     * @return true if scan started/scheduled, false if error occurred
     */
    @SuppressLint("NewApi")
    @Synchronized
    override fun start(scanParams: EstimoteScanParams): Boolean {
        // Recorded before the Bluetooth check, so the parameters are kept even when start returns
        // false.
        this.lastScanParameters = scanParams

        // An off adapter returns false without calling callback.onError; only the exception path
        // below reports an error.
        if (isBtAdapterOff()) {
            L.d("Bluetooth is off, not starting scanning")
            return false
        }

        try {
            val filterList = scanParams.getFilterList()
            // Hardware filters are used only when offloaded filtering is supported; otherwise the
            // empty list makes the scan unfiltered.
            val filters = createFiltersIfPossible(filterList)
            val scanSettings = scanParams.createScanSettings(isBatchScanAvailable)

            L.d(DBG, "Starting scan with " + filters.size + " filters and " + scanParams.toString())
            bluetoothLeScanner.startScan(filters, scanSettings, androidScanCallback)
            L.d(DBG, "Started BLE scan.")
            return true

        } catch (e: Exception) {
            L.e("Bluetooth is off, not starting scanning", e)
            // Any failure while building filters or settings, or while starting the scan, is
            // reported as error -1 and start returns false.
            callback.onError(-1)
            return false
        }
    }

    /**
     * Stops BLE scan.
     */
    @SuppressLint("NewApi")
    @Synchronized
    override fun stop() {
        try {
            if (!isBtAdapterOff() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                // Flushing first hands results still queued in batch mode to the callback before
                // the scan stops.
                flushBatchScan()
                bluetoothLeScanner.stopScan(androidScanCallback)
                L.d(DBG, "Stopped BLE scan")
            }

        } catch (e: Exception) {
            // Exceptions are logged and swallowed, so stop and destroy never throw.
            L.wtf("BluetoothAdapter throws unexpected exception", e)
        }
    }

    @SuppressLint("NewApi")
    override fun destroy() {
        stop()

        L.d(DBG, "Destroyed.")
    }


    @SuppressLint("NewApi")
    private fun createFiltersIfPossible(filterList: FilterList): List<ScanFilter> {
        if (!isBtAdapterOff() &&
                bluetoothAdapter.isOffloadedFilteringSupported &&
                DeviceUtils.canUseHardwareFilters()) {
            return filterList.getFilters()
        }

        return emptyList<ScanFilter>()
    }


    private fun createScanCallback(): ScanCallback {
        return object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Each single result is forwarded with its record re-parsed and its nanosecond
                // timestamp converted to milliseconds, e.g. 5,000,000,000 ns becomes 5000 ms.
                callback.onLeScan(result.device, result.rssi, wrap(result.scanRecord!!), TimeUnit.NANOSECONDS.toMillis(result.timestampNanos))
            }

            override fun onBatchScanResults(results: List<ScanResult>) {

                L.d(DBG, "BluetoothAdapter => onBatchScanResults: " +
                        "results = " + results.size + " elapsed time = " +
                        (SystemClock.elapsedRealtime() - lastBatchScanTime))
                lastBatchScanTime = timer.elapsedRealtime

                for (result in results) {
                    callback.onLeScan(result.device, result.rssi, wrap(result.scanRecord!!), TimeUnit.NANOSECONDS.toMillis(result.timestampNanos))
                }

                // Called once per batch, after all of its results have been forwarded.
                callback.onScanCycleCompleted()
            }

            override fun onScanFailed(errorCode: Int) {
                L.d(DBG, "BluetoothAdapter => onScanFailed: " + errorCode)
                callback.onError(errorCode)
            }
        }
    }


    private fun isBtAdapterOff(): Boolean {
        try {
            return bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON

        } catch (e: Exception) {
            // An exception counts as not off, so callers go on and rely on their own exception
            // handling.
            return false
        }

    }

    private fun wrap(nativeScanRecord: ScanRecord): com.estimote.coresdk.repackaged.android_21.ScanRecord {
        // Re-parses the raw advertisement bytes so the callback receives the SDK's own ScanRecord
        // type rather than the platform one.
        return com.estimote.coresdk.repackaged.android_21.ScanRecord.parseFromBytes(nativeScanRecord.bytes)
    }
}
