/*
 * Runs a scan-then-wait cycle using the alarm manager and a three-state machine. startOrRestart
 * starts the adapter, sets an alarm for the scan period and enters SCANNING. Each alarm tick is
 * handled on the handler: in SCANNING it stops the scan, reports a completed cycle and waits, and
 * in WAITING it starts the next scan with the stored params. stop and destroy return to
 * INITIALIZED, where ticks are ignored.
 */
package com.estimote.coresdk.scanning.scheduling;

import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;

class KitKatScanScheduler implements BluetoothScanScheduler {

  private static final boolean DBG = false;

  private final ThreadedHandler handler;
  private final ScannerCallback callback;
  private final BluetoothScannerAdapter bluetoothScanner;
  private final AlarmManager alarmManager;

  private EstimoteScanParams scanParams;
  private State state;

  /**
   * INITIALIZED means no cycle is running; SCANNING and WAITING mark which period the pending
   * alarm will end.
   */
  private enum State {
    INITIALIZED, SCANNING, WAITING
  }

  KitKatScanScheduler(ThreadedHandler handler, EstimoteScanParams initialScanParams, BluetoothScannerAdapter bluetoothScanner, ScannerCallback callback, AlarmManager alarmManager) {
    this.handler = Preconditions.checkNotNull(handler, "handler == null");
    this.scanParams = Preconditions.checkNotNull(initialScanParams, "currentScanParams == null");
    this.callback = Preconditions.checkNotNull(callback, "callback != null");
    this.bluetoothScanner = bluetoothScanner;
    this.alarmManager = alarmManager;
    changeState(State.INITIALIZED);
  }

  @Override
  public void setScanRequestDelay(long delayMillis) {
  }

  @Override
  public void changeCurrentScanPeriods(EstimoteScanParams scanParams) {
    ScanPeriodData scanPeriods = scanParams.getScanPeriods();
    // The alarm is rescheduled when the scan or the wait period differs. The new periods are
    // stored either way.
    if (this.scanParams.getScanPeriods().scanPeriodMillis != scanPeriods.scanPeriodMillis || this.scanParams.getScanPeriods().waitTimeMillis != scanPeriods.waitTimeMillis) {
      alarmManager.cancelAlarm();
      if (state == State.SCANNING) {
        alarmManager.setAlarm(scanPeriods.scanPeriodMillis);
      } else if (state == State.WAITING) {
        alarmManager.setAlarm(scanPeriods.waitTimeMillis);
      }
    }
    this.scanParams = new EstimoteScanParams(scanPeriods, scanParams.getScanType(), scanParams.isInAnyRegion(), scanParams.getFilterList(), scanParams.getScanSettingsFactory());
  }


  @Override
  public boolean startOrRestart(EstimoteScanParams scanParams) {
    // A running scan is stopped first so the adapter is not started twice; stop also cancels the
    // old alarm.
    if (state == State.SCANNING) {
      stop();
    }

    alarmManager.setAlarm(scanParams.getScanPeriods().scanPeriodMillis);

    if (!bluetoothScanner.start(scanParams)) {
      L.d("Could not startOrRestart Bluetooth scanning");
      return false;
    }

    this.scanParams = scanParams;
    changeState(State.SCANNING);

    return true;
  }

  @Override
  public void stop() {
    if (state == State.INITIALIZED) return;

    alarmManager.cancelAlarm();
    changeState(State.INITIALIZED);
    bluetoothScanner.stop();
  }

  @Override
  public void destroy() {
    alarmManager.cancelAlarm();
    changeState(State.INITIALIZED);
    bluetoothScanner.destroy();
  }

  @Override
  public void onAlarmTick(final AlarmType alarmType) {
    // Ticks from an alarm that outlived stop or destroy end here.
    if (state == State.INITIALIZED) return;

    L.d(DBG, "Scheduler received alarm tick. Type = " + alarmType);
    handler.post(new Runnable() {
      @Override
      public void run() {
        // The state is checked again inside the runnable because stop may run between posting and
        // execution, in which case neither branch acts.
        if (state == State.SCANNING) {
          stop();
          callback.onScanCycleCompleted();
          // This must come after stop, which leaves the state INITIALIZED; in the reverse order
          // the next tick would be dropped.
          changeState(State.WAITING);

          // A zero wait skips the alarm: the recursive tick sees WAITING and posts an immediate
          // restart.
          if (scanParams.getScanPeriods().waitTimeMillis == 0) {
            onAlarmTick(alarmType);
          } else {
            alarmManager.setAlarm(scanParams.getScanPeriods().waitTimeMillis);
          }

        } else if (state == State.WAITING) {
          startOrRestart(scanParams);
        }
      }
    });
  }

  private void changeState(State newState) {
    L.d(DBG, "Changing state to " + newState);
    state = newState;
  }


  public State getState() {
    return state;
  }
}
