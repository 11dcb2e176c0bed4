/*
 * Runs the same scan and wait alarm cycle as the earlier scheduler, with three changes.
 * startOrRestart and stop are not applied at once but handed to a ScanCommandBuffer. The buffer's
 * delay, 1500 ms until setScanRequestDelay changes it, collapses a burst of requests into the last
 * one, which then runs from a handler runnable. Without batch scanning, the adapter is really
 * stopped in wait periods and restarted after them, but only for cycles that
 * NougatScanSchedulerHelper accepts. Background periods given to changeCurrentScanPeriods are
 * first stretched by that helper.
 */
package com.estimote.coresdk.scanning.scheduling;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;

class NougatScanScheduler implements BluetoothScanScheduler {

  private static final boolean DBG = false;

  private static final int MAINTENANCE_ALARM_MAX_DELAY = 10_000;

  private static final int SCAN_RESTART_TIMEOUT_MS = 1000 * 7;

  private final BluetoothScannerAdapter bleScanAdapter;
  private EstimoteScanParams scanParams;
  private final ScannerCallback callback;
  private State state; // Initialized with INITIALIZED state.
  private long lastScanRestart;

  private final ThreadedHandler handler;
  private final boolean batchModeAvailable;
  private final AlarmManager alarmManager;
  private final SystemTime timer;
  private Runnable lastAlarmRunnable;

  /**
   * Holds no state; it only checks and rewrites period values.
   */
  private final NougatScanSchedulerHelper nougatHelper;

  // A maintenance alarm is also set through the alarm manager while foreground scanning,
  // at most once per maintenanceAlarmDelay.
  private long lastMaintenanceAlarm = -1;
  private long maintenanceAlarmDelay = 0;

  /**
   * Only startOrRestart and stop go through the buffer; changeCurrentScanPeriods and destroy act
   * at once.
   */
  private ScanCommandBuffer scanCommandBuffer;

  NougatScanScheduler(ThreadedHandler handler, EstimoteScanParams defaultScanParams, BluetoothScannerAdapter bleScanAdapter,
                      ScannerCallback callback, AlarmManager alarmManager, SystemTime timer) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");
    this.scanParams = Preconditions.checkNotNull(defaultScanParams, "defaultScanParams == null");
    this.bleScanAdapter = bleScanAdapter;
    this.batchModeAvailable = bleScanAdapter.isBatchScanAvailable();
    this.alarmManager = alarmManager;
    this.timer = timer;

    // Requests are held for 1500 ms at first, and only the last one given in that window runs.
    this.scanCommandBuffer = new ScanCommandBuffer(handler, 1500L);
    this.nougatHelper = new NougatScanSchedulerHelper();

    changeState(State.INITIALIZED);
  }

  @Override
  public void changeCurrentScanPeriods(EstimoteScanParams params) {
    ScanPeriodData scanPeriods = params.getScanPeriods();
    if (scanPeriods.equals(scanParams.getScanPeriods())) {
      return; // nothing to do here, move on
    }
    L.d("Changing current scan period to " + scanPeriods.toString());
    // Only background periods are stretched: 2000 + 3000 sums to 5000, not over 6000, so they
    // become 6000 scan and 3000 wait, while foreground periods are kept as given.
    if (params.isBackgroundScan()) {
      scanPeriods = nougatHelper.modifyScanPeriodsForNougat(scanPeriods);
    }
    // The running alarm was set with the old params, so those cancel it.
    EstimoteScanParams oldScanParams = scanParams;
    scanParams =
        new EstimoteScanParams(
            scanPeriods,
            params.getScanType(),
            params.isInAnyRegion(),
            params.getFilterList(),
            params.getScanSettingsFactory()
        );
    if (state == State.SCANNING || state == State.WAITING) {
      cancelAlarm(oldScanParams);
      // Uses the field, so the stretched periods decide the new delay.
      scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
    }
  }

  @Override
  public void setScanRequestDelay(long scanRequestDelay) {
    // A value of ScanCommandBuffer.NO_DELAY makes later commands post at once without collapsing.
    scanCommandBuffer.setScanRequestDelay(scanRequestDelay);
  }

  @Override
  public synchronized boolean startOrRestart(final EstimoteScanParams newScanParams) {

    // Last in wins: a startOrRestart followed within the delay by a stop leaves only the stop to
    // run, and the reverse keeps only the start.
    scanCommandBuffer.delayExecution(new ScanCommand() {
      @Override
      public void execute() {

        // The state is read when the command runs, not when it was requested.
        if (state == State.SCANNING || state == State.WAITING) {
          stopInternal();
        }
        // newScanParams are used as given; the Nougat stretching is applied only in
        // changeCurrentScanPeriods.
        scanParams = newScanParams;

        boolean started = bleScanAdapter.start(scanParams);
        // The caller already got true; a failure is only logged and leaves the state INITIALIZED
        // with no alarm set.
        if (!started) {
          L.d("Could not start/restart Bluetooth scanning.");
          return;
        }

        scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
        lastScanRestart = timer.getElapsedRealtime();
        changeState(State.SCANNING);
      }
    });

    // True only means the command was buffered.
    return true;
  }

  @Override
  public synchronized void stop() {
    scanCommandBuffer.delayExecution(new ScanCommand() {
      @Override
      public void execute() {
        // Being buffered, this stop can be overridden by a startOrRestart that arrives within the
        // delay.
        stopInternal();
      }
    });
  }

  // Stops scanning right away, without going through the command buffer.
  private void stopInternal() {
    // Repeated calls do nothing once the scheduler is INITIALIZED.
    if (state == State.INITIALIZED) {
      return;
    }
    cancelAlarm(scanParams);
    bleScanAdapter.stop();
    changeState(State.INITIALIZED);
  }

  @Override
  public synchronized void destroy() {
    // Runs at once and in any state, not through the buffer.
    cancelAlarm(scanParams);
    bleScanAdapter.destroy();
    // Clears the buffered command, so a delayed run still pending finds nothing to execute.
    scanCommandBuffer.destroy();
    changeState(State.INITIALIZED);
  }

  /**
   * Called on ticks of the handler alarm or of the system alarm.
   */
  @Override
  public void onAlarmTick(AlarmType alarmType) {
    if (state == State.INITIALIZED) {
      return;
    }
    if (alarmType == AlarmType.SYSTEM_ALARM &&
        scanParams.getScanType() == ScanType.FOREGROUND) {
      // Ignore the alarm. Handler alarm will be called instead.
      return;
    }
    L.d(DBG, "Scheduler received alarm tick. Type = " + alarmType);

    // State changes are done on the handler thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (batchModeAvailable) {
          // In batch mode the adapter is never stopped between cycles.
          actionOnAlarmInBatchMode();
        } else { // batchModeUnavailable

          if (state == State.SCANNING) {
            actionOnAlarmWhenScanning();
          } else if (state == State.WAITING) {
            actionOnAlarmWhenWaiting();
          } else { // state == INITIALIZED
            // Reached when the state became INITIALIZED after the tick was posted; nothing is
            // rescheduled, so the alarm chain ends.
            actionOnAlarmWhenInitialized();
          }
        }
      }
    });
  }

  private void actionOnAlarmWhenInitialized() {

  }

  private void actionOnAlarmInBatchMode() {
    // Flush batch results if no scan cycle has completed in the expected time.
    if (state == State.SCANNING && lastScanRestart != -1 && isBatchScanRunningLate()) {
      // The flush hands over queued batch results, and resetting the restart time means the next
      // forced flush needs another full overdue interval.
      bleScanAdapter.flushBatchScan();
      lastScanRestart = timer.getElapsedRealtime();
      callback.onScanCycleCompleted();
    }
    scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
  }

  // True when more than a full scan cycle plus SCAN_RESTART_TIMEOUT_MS has passed since the last restart.
  private boolean isBatchScanRunningLate() {
    // With scan 10000 and wait 0 the limit is 17000 ms since the last restart.
    return timer.getElapsedRealtime() - lastScanRestart >
        scanParams.getScanPeriods().scanPeriodMillis + scanParams.getScanPeriods().waitTimeMillis + SCAN_RESTART_TIMEOUT_MS;
  }

  private void actionOnAlarmWhenScanning() {
    callback.onScanCycleCompleted();
    if (scanParams.getScanPeriods().waitTimeMillis > 0) {

      // Stop the scanner only when the cycle is long enough for Nougat.
      if (nougatHelper.isScanPeriodPossibleOnNougat(scanParams.getScanPeriods())) {
        // For short cycles the scanner runs on through WAITING, e.g. 2000 + 3000 sums to 5000 and
        // is not stopped.
        bleScanAdapter.stop();
      }

      // The wait period is timed with the same alarm kind as the scan period.
      scheduleAlarm(scanParams.getScanPeriods().waitTimeMillis, scanParams);
      changeState(State.WAITING);

    } else {
      // If waitTime = 0, go straight into scanning, without stopping and restarting the scanner.
      scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
      // state stays SCANNING
    }
  }

  private void actionOnAlarmWhenWaiting() {

    // This is the same test as when WAITING began, so with unchanged periods the adapter restarts
    // exactly when it was stopped.
    if (nougatHelper.isScanPeriodPossibleOnNougat(scanParams.getScanPeriods())) {
      bleScanAdapter.start(scanParams);
    }

    scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
    changeState(State.SCANNING);
  }

  private void scheduleAlarm(long delay, EstimoteScanParams scanParams) {
    if (scanParams.isForegroundScan()) {
      scheduleForegroundAlarm(delay, scanParams);
    } else {
      alarmManager.setAlarm(delay);
    }
  }

  private void scheduleForegroundAlarm(long delay, EstimoteScanParams scanParams) {
    handler.postDelayed(lastAlarmRunnable = new Runnable() {
      @Override public void run() {
        onAlarmTick(AlarmType.HANDLER_ALARM);
      }
    }, delay);

    // Maintenance alarm through the alarm manager, delayed by four scan cycles but at most MAINTENANCE_ALARM_MAX_DELAY.
    if (lastMaintenanceAlarm == 0 || timer.getElapsedRealtime() - maintenanceAlarmDelay > lastMaintenanceAlarm) {
      // The maintenance alarm is spaced by four full cycles: 1000 + 500 gives 6000 ms, and longer
      // cycles stop at 10000.
      lastMaintenanceAlarm = timer.getElapsedRealtime();
      maintenanceAlarmDelay = Math.min((scanParams.getScanPeriods().scanPeriodMillis + scanParams.getScanPeriods().waitTimeMillis) * 4,
          MAINTENANCE_ALARM_MAX_DELAY);
      alarmManager.setAlarm(maintenanceAlarmDelay);
    }
  }

  private void cancelAlarm(EstimoteScanParams scanParams) {
    if (scanParams.isForegroundScan()) {
      // Only the latest handler runnable is removed; earlier ones posted without a cancel still
      // fire.
      handler.removeCallbacks(lastAlarmRunnable);
    } else {
      alarmManager.cancelAlarm();
    }
  }

  private void changeState(State state) {
    this.state = state;
  }

  public State getState() {
    return state;
  }

  private enum State {
    INITIALIZED,
    SCANNING,
    WAITING
  }
}
