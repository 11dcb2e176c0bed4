/*
 * Drives a Bluetooth LE scan through alternating scan and wait periods timed by alarms, and
 * reports each finished cycle to the callback. startOrRestart starts the adapter, schedules the
 * first alarm and enters SCANNING. Each alarm tick is posted to the handler, which then does one
 * of two things: it flips between SCANNING and WAITING and schedules the next period, or, when the
 * adapter offers batch scanning, it keeps scanning and flushes results once a cycle is overdue.
 * Foreground scans are timed by delayed handler runnables plus an occasional system alarm, and
 * other scans by the alarm manager alone. stop and destroy cancel the pending alarm and return to
 * INITIALIZED, where ticks are dropped.
 */
package com.estimote.coresdk.scanning.scheduling;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;

class LollipopScanScheduler implements BluetoothScanScheduler {

  private static final boolean DBG = false;

  /**
   * Upper bound in ms for the maintenance alarm delay: periods of 1000 + 0 give 4000 ms, while
   * 5000 + 2000 give 28000 ms, capped to 10000.
   */
  private static final int MAINTENANCE_ALARM_MAX_DELAY = 10_000;

  /**
   * Slack of 7000 ms added to a full cycle before a batch scan counts as overdue.
   */
  private static final int SCAN_RESTART_TIMEOUT_MS = 1000 * 7;

  private final BluetoothScannerAdapter bleScanAdapter;
  private EstimoteScanParams scanParams;
  private final BluetoothScanScheduler.ScannerCallback callback;
  private State state; // Initialized with INITIALIZED state.
  /**
   * Elapsed realtime of the last adapter start or forced flush; isBatchScanRunningLate measures
   * from here.
   */
  private long lastScanRestart;

  private final ThreadedHandler handler;
  /**
   * Read once in the constructor, so the branch taken on every tick is fixed for the scheduler's
   * lifetime.
   */
  private final boolean batchModeAvailable;
  private final AlarmManager alarmManager;
  private final SystemTime timer;
  /**
   * Only the newest foreground runnable is kept, and cancelAlarm can remove only that one.
   */
  private Runnable lastAlarmRunnable;

  // A maintenance alarm is also set through the alarm manager while foreground scanning,
  // at most once per maintenanceAlarmDelay.
  private long lastMaintenanceAlarm = -1;
  private long maintenanceAlarmDelay = 0;

  LollipopScanScheduler(ThreadedHandler handler, EstimoteScanParams defaultScanParams, BluetoothScannerAdapter bleScanAdapter,
                        ScannerCallback callback, AlarmManager alarmManager, SystemTime timer) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.callback = Preconditions.checkNotNull(callback, "callback == null");
    this.scanParams = Preconditions.checkNotNull(defaultScanParams, "defaultScanParams == null");
    this.bleScanAdapter = bleScanAdapter;
    this.batchModeAvailable = bleScanAdapter.isBatchScanAvailable();
    this.alarmManager = alarmManager;
    this.timer = timer;

    changeState(State.INITIALIZED);
  }

  @Override
  public void changeCurrentScanPeriods(EstimoteScanParams params) {
    ScanPeriodData scanPeriods = params.getScanPeriods();
    // Only the periods are compared, so a call whose periods are equal returns here even if its
    // scan type or filters differ.
    if (scanPeriods.equals(scanParams.getScanPeriods())) {
      return; // nothing to do here, move on
    }
    L.d("Changing current scan period to " + scanPeriods.toString());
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
    // In INITIALIZED the new params are only stored; startOrRestart later replaces them with its
    // own argument.
    if (state == State.SCANNING || state == State.WAITING) {
      cancelAlarm(oldScanParams);
      // The current period, scan or wait, restarts from zero with a delay of the new scan period;
      // the state is left as it is.
      scheduleAlarm(params.getScanPeriods().scanPeriodMillis, params);
    }
  }

  /**
   * No commands buffering at this level.
   */
  @Override
  public void setScanRequestDelay(long scanRequestDelay) {
    // do nothing here
  }

  @Override
  public synchronized boolean startOrRestart(EstimoteScanParams scanParams) {
    // The old adapter scan and its alarm are released before the new params take over.
    if (state == State.SCANNING || state == State.WAITING) {
      stop();
    }
    this.scanParams = scanParams;
    // On failure no alarm is set and the state is INITIALIZED, since stop has run or it already
    // was.
    if (!bleScanAdapter.start(scanParams)) {
      L.d("Could not startOrRestart Bluetooth scanning");
      return false;
    }
    scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
    lastScanRestart = timer.getElapsedRealtime();
    changeState(State.SCANNING);
    return true;
  }

  @Override
  public synchronized void stop() {
    // Repeated stops do nothing, so the adapter is stopped only once per start.
    if (state == State.INITIALIZED) {
      return;
    }
    cancelAlarm(scanParams);
    bleScanAdapter.stop();
    changeState(State.INITIALIZED);
  }

  @Override
  public synchronized void destroy() {
    // Unlike stop, this runs in any state, including INITIALIZED.
    cancelAlarm(scanParams);
    bleScanAdapter.destroy();
    changeState(State.INITIALIZED);
  }

  /**
   * Called on ticks of the handler alarm or of the system alarm.
   */
  @Override
  public void onAlarmTick(AlarmType alarmType) {
    // Returning without scheduling ends the alarm chain, so late ticks after a stop die out here.
    if (state == State.INITIALIZED) {
      return;
    }
    // During foreground scans the cycle is advanced only by handler ticks, so the maintenance
    // alarm cannot move it forward a second time.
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
        // In batch mode the state never leaves SCANNING; results arrive through the adapter and
        // are flushed only when overdue.
        if (batchModeAvailable) {
          // Flush batch results if no scan cycle has completed in the expected time.
          if (state == State.SCANNING && lastScanRestart != -1 && isBatchScanRunningLate()) {
            bleScanAdapter.flushBatchScan();
            lastScanRestart = timer.getElapsedRealtime();
            callback.onScanCycleCompleted();
          }
          // Rescheduled on every tick, overdue or not, so the ticks keep coming.
          scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
        } else {
          if (state == State.SCANNING) {
            callback.onScanCycleCompleted();
            // The adapter keeps running during WAITING; only the callback timing and the state
            // change.
            if (scanParams.getScanPeriods().waitTimeMillis > 0) {
              scheduleAlarm(scanParams.getScanPeriods().waitTimeMillis, scanParams);
              changeState(State.WAITING);
            } else {
              // If waitTime = 0, go straight into scanning.
              scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
              // state stays SCANNING
            }
          } else if (state == State.WAITING) {
            scheduleAlarm(scanParams.getScanPeriods().scanPeriodMillis, scanParams);
            changeState(State.SCANNING);
          }
        }
      }
    });
  }

  // True when more than a full scan cycle plus SCAN_RESTART_TIMEOUT_MS has passed since the last restart.
  private boolean isBatchScanRunningLate() {
    // With scan 5000 and wait 2000 the limit is 14000 ms, so this is true from 14001 ms after
    // lastScanRestart.
    return timer.getElapsedRealtime() - lastScanRestart >
        scanParams.getScanPeriods().scanPeriodMillis + scanParams.getScanPeriods().waitTimeMillis + SCAN_RESTART_TIMEOUT_MS;
  }

  private void scheduleAlarm(long delay, EstimoteScanParams scanParams) {
    // The params passed in, not the field, choose the alarm kind, which lets
    // changeCurrentScanPeriods cancel with the old ones.
    if (scanParams.isForegroundScan()) {
      scheduleForegroundAlarm(delay, scanParams);
    } else {
      alarmManager.setAlarm(delay);
    }
  }

  private void scheduleForegroundAlarm(long delay, EstimoteScanParams scanParams) {
    // Each call replaces lastAlarmRunnable, so only the latest pending runnable can be cancelled.
    handler.postDelayed(lastAlarmRunnable = new Runnable() {
      @Override public void run() {
        onAlarmTick(AlarmType.HANDLER_ALARM);
      }
    }, delay);

    // Maintenance alarm through the alarm manager, delayed by four scan cycles but at most MAINTENANCE_ALARM_MAX_DELAY.
    if (lastMaintenanceAlarm == 0 || timer.getElapsedRealtime() - maintenanceAlarmDelay > lastMaintenanceAlarm) {
      // On the first call lastMaintenanceAlarm is -1 and the delay is 0, so the test holds for any
      // elapsed time of zero or more; after that a new alarm is set only once more than
      // maintenanceAlarmDelay has passed since the last one.
      lastMaintenanceAlarm = timer.getElapsedRealtime();
      maintenanceAlarmDelay = Math.min((scanParams.getScanPeriods().scanPeriodMillis + scanParams.getScanPeriods().waitTimeMillis) * 4,
          MAINTENANCE_ALARM_MAX_DELAY);
      alarmManager.setAlarm(maintenanceAlarmDelay);
    }
  }

  private void cancelAlarm(EstimoteScanParams scanParams) {
    if (scanParams.isForegroundScan()) {
      handler.removeCallbacks(lastAlarmRunnable);
    } else {
      alarmManager.cancelAlarm();
    }
  }

  private void changeState(State state) {
    this.state = state;
  }

  private enum State {
    INITIALIZED,
    SCANNING,
    WAITING
  }

}
