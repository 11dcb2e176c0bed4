/*
 * Runs Bluetooth scanning with no alarm-driven cycling. Start, restart, period changes and stop
 * are each wrapped as a ScanCommand and handed to the shared ScanCommandBuffer, which decides when
 * they run. The buffer's delay is also set through this class. Only destroy skips the buffer.
 */
package com.estimote.coresdk.scanning.scheduling

import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams

internal class ImmediateScheduler(private val bluetoothScannerAdapter: BluetoothScannerAdapter,
                                  private val commandBuffer: ScanCommandBuffer) : BluetoothScanScheduler {


    override fun changeCurrentScanPeriods(scanParams: EstimoteScanParams) {
        // Stopping before starting makes the new params replace any running scan. The body matches
        // startOrRestart, so a period change is a plain restart.
        commandBuffer.delayExecution(object : ScanCommand {
            override fun execute() {
                bluetoothScannerAdapter.stop()
                bluetoothScannerAdapter.start(scanParams)
            }
        })
    }

    override fun setScanRequestDelay(delayMillis: Long) {
        commandBuffer.setScanRequestDelay(delayMillis)
    }

    override fun startOrRestart(scanParams: EstimoteScanParams): Boolean {
        commandBuffer.delayExecution(object : ScanCommand {
            override fun execute() {
                bluetoothScannerAdapter.stop()
                bluetoothScannerAdapter.start(scanParams)
            }
        })
        // Returns true once the command is queued, before the buffer has run it or reported any
        // outcome.
        return true
    }

    override fun stop() {
        commandBuffer.delayExecution(object : ScanCommand {
            override fun execute() {
                bluetoothScannerAdapter.stop()
            }
        })
    }

    override fun destroy() {
        // Calls the adapter directly, so it is not ordered after commands still waiting in the
        // buffer.
        bluetoothScannerAdapter.destroy()
    }

    /**
     * Alarm ticks are ignored because this scheduler does not cycle scanning on a timer.
     */
    @Suppress("EmptyFunctionBlock")
    override fun onAlarmTick(alarmType: BluetoothScanScheduler.AlarmType?) {
        //ignore not needed
    }
}
