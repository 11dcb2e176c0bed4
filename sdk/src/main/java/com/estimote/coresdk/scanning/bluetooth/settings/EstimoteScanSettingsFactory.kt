/*
 * Builds platform ScanSettings for a scan period, choosing by the build version passed in:
 * Lollipop and Lollipop MR1 get the Lollipop variant, Marshmallow its own, and every other value
 * the Nougat one. The variants differ in scan mode and in report delay, which controls batching: a
 * delay of 0 delivers results one at a time.
 */
package com.estimote.coresdk.scanning.bluetooth.settings

import android.annotation.TargetApi
import android.bluetooth.le.ScanSettings
import android.os.Build
import com.estimote.coresdk.scanning.internal.ScanType
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData

@TargetApi(Build.VERSION_CODES.N_MR1)
internal class EstimoteScanSettingsFactory (private val buildVersion: Int): ScanSettingsFactory {

    override fun createScanSettings(scanPeriodData: ScanPeriodData, scanType: ScanType,
                           isInAnyRegion: Boolean, isBatchScanAvailable: Boolean): ScanSettings {
        return when (buildVersion) {
            Build.VERSION_CODES.LOLLIPOP,
            Build.VERSION_CODES.LOLLIPOP_MR1 -> settingsForLollipop(scanPeriodData, scanType, isInAnyRegion, isBatchScanAvailable)
            Build.VERSION_CODES.M -> settingsForMarshmallow(scanPeriodData, scanType, isInAnyRegion, isBatchScanAvailable)
            else -> settingsForNougat(scanPeriodData, scanType, isInAnyRegion, isBatchScanAvailable)
        }
    }

    /**
     * Foreground scans use low latency and aggressive matching, others balanced and sticky. With
     * batching, results are held for a full period plus wait, e.g. a 1000 ms scan and 2000 ms wait
     * give a 3000 ms delay.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private fun settingsForNougat(scanPeriodData: ScanPeriodData, scanType: ScanType, isInAnyRegion: Boolean, isBatchScanAvailable: Boolean): ScanSettings {
        return ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(if (scanType == ScanType.FOREGROUND) ScanSettings.MATCH_MODE_AGGRESSIVE else ScanSettings.MATCH_MODE_STICKY)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setScanMode(if (scanType == ScanType.FOREGROUND) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(if (isBatchScanAvailable) scanPeriodData.scanPeriodMillis + scanPeriodData.waitTimeMillis else 0)
                .build()
    }

    /**
     * Unlike Nougat, foreground scans run balanced and background ones low latency. Batching
     * applies only when outside every region and delays by the scan period alone: a 1000 ms period
     * gives 1000, while inside a region the delay is 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun settingsForMarshmallow(scanPeriodData: ScanPeriodData, scanType: ScanType, isInAnyRegion: Boolean, isBatchScanAvailable: Boolean): ScanSettings {
        return ScanSettings.Builder()
                .setReportDelay(if (isBatchScanAvailable && !isInAnyRegion) scanPeriodData.scanPeriodMillis else 0)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(if (scanType == ScanType.FOREGROUND) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
    }

    /**
     * Same scan mode and report delay as Marshmallow, but the callback type is left at the builder
     * default.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun settingsForLollipop(scanPeriodData: ScanPeriodData, scanType: ScanType, isInAnyRegion: Boolean, isBatchScanAvailable: Boolean): ScanSettings {
        return ScanSettings.Builder()
                .setReportDelay(if (isBatchScanAvailable && !isInAnyRegion) scanPeriodData.scanPeriodMillis else 0)
                .setScanMode(if (scanType == ScanType.FOREGROUND) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()
    }

}
