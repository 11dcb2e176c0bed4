/*
 * Drives the BLE scan schedulers under Robolectric and checks their timing as text logs. Each test
 * builds a scheduler through the factory for a given SDK version, batching support and scan/wait
 * periods. The test itself is the scanner callback, and a fake adapter stands in for Bluetooth;
 * every callback and adapter call appends "event@ms", measured from t0, to one shared log. The run
 * helper advances the shared handler in 500 ms steps. Whenever the shadow alarm manager holds a
 * due alarm, run consumes it and ticks the scheduler, so each expected string records exactly when
 * scans start, stop, flush and complete cycles. Further tests cover the delayed command buffer and
 * the system alarm that starts BeaconService.
 */
package com.estimote.coresdk.scanning.scheduling;

import static com.estimote.coresdk.scanning.internal.ScanType.BACKGROUND;
import static com.estimote.coresdk.scanning.internal.ScanType.FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.estimote.coresdk.cloud.internal.ApiUtils;
import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.scanning.Ble;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothScannerAdapter;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.service.BeaconService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest implements BluetoothScanScheduler.ScannerCallback {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One handler shared by every scheduler and buffer in a test; its looper is quit after each
   * test.
   */
  private final ThreadedHandler handler = new ThreadedHandler();
  /**
   * Real alarm wrapper; the alarms it sets land in the Robolectric shadow that systemAlarms reads.
   */
  private final SystemAlarmManager alarms = new SystemAlarmManager(app, new SystemTime());
  private final ShadowAlarmManager systemAlarms = shadowOf(app.getSystemService(android.app.AlarmManager.class));
  private final StringBuffer log = new StringBuffer();
  /**
   * Origin for log stamps, reset by start and by the command buffer test.
   */
  private long t0;

  @After public void quit() {
    handler.getLooper().quit();
  }

  /**
   * With a 4000 ms scan and a 3000 ms wait, SDK 19 stops the adapter for each wait, so starts fall
   * at 0, 7000 and 14000, and stop at 16000 cuts the last scan short. SDK 21 keeps one scan
   * running and only reports cycles at 4000 and 11000; with batching it reports a single cycle
   * after a flush on stop. SDK 35 first starts at 1500 and logs its final stop 1500 ms after
   * stop(), so the cycles shift to 5500 and 12500.
   */
  @Test public void factoryPicksSchedulerByVersionAndFlagAndEachAlternatesScanAndWait() {
    EstimoteScanParams bg = Ble.params(BACKGROUND, 4000, 3000);
    String kitKat = "start@0 stop@4000 cycle@4000 start@7000 stop@11000 cycle@11000 start@14000 stop@16000";
    assertEquals(kitKat, run(19, false, bg, 16000));
    assertEquals("start@0 cycle@4000 cycle@11000 stop@16000", run(21, false, bg, 16000));
    assertEquals("start@0 flush@16000 cycle@16000 stop@16000", run(21, true, bg, 16000));
    assertEquals("start@1500 cycle@5500 stop@5500 start@8500 cycle@12500 stop@12500 start@15500 stop@17500",
        run(35, false, bg, 16000));
    assertEquals("stop@1500 start@1500 stop@17500", run(35, true, bg, 16000));
    // commit() writes the flag at once, before run builds the next scheduler.
    ApiUtils.getSharedPreferences(app).edit().putBoolean(Flags.FORCE_OLD_SCANNING_API.name(), true).commit();
    assertEquals(kitKat, run(35, true, bg, 16000));
  }

  @Test public void foregroundCyclesRunOnTheHandlerAndZeroWaitScansOn() {
    // System alarms are due meanwhile (maintenance) and must not tick a foreground scan.
    EstimoteScanParams fg = Ble.params(FOREGROUND, 1000, 500);
    // Foreground on SDK 35: start at 1500, first cycle 1000 ms later at 2500, then one cycle every
    // 1500 ms (1000 scan plus 500 wait); the final stop lands at 8000 plus 1500.
    assertEquals("start@1500 cycle@2500 cycle@4000 cycle@5500 cycle@7000 cycle@8500 stop@9500", run(35, false, fg, 8000));
    // SDK 21 starts at once, so the same 1500 ms spacing begins at 1000 and the stop lands at
    // 8000.
    assertEquals("start@0 cycle@1000 cycle@2500 cycle@4000 cycle@5500 cycle@7000 stop@8000", run(21, false, fg, 8000));
    // With a zero wait, SDK 19 stops and restarts at the same instant every 2000 ms, while SDK 21
    // never stops the adapter until the end.
    EstimoteScanParams noWait = Ble.params(BACKGROUND, 2000, 0);
    assertEquals("start@0 stop@2000 cycle@2000 start@2000 stop@4000 cycle@4000 start@4000 stop@5000",
        run(19, false, noWait, 5000));
    assertEquals("start@0 cycle@2000 cycle@4000 stop@5000", run(21, false, noWait, 5000));
  }

  @Test public void changedPeriodsRescheduleTheRunningCycle() {
    for (int sdk : new int[]{19, 21}) {
      BluetoothScanScheduler scheduler = start(sdk, false, Ble.params(BACKGROUND, 4000, 3000));
      scheduler.changeCurrentScanPeriods(Ble.params(BACKGROUND, 2000, 1000));
      log("alarm" + alarmIn());
      scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
      Ble.advance(handler, 0);
      log("alarm" + alarmIn());
      assertEquals(sdk == 19 ? "start@0 alarm2000@0 stop@0 cycle@0 alarm1000@0" : "start@0 alarm2000@0 cycle@0 alarm1000@0",
          log.toString().trim());
    }
  }

  /**
   * With a 1000 ms delay, a command buffered at 0 is replaced by one buffered at 500, which still
   * runs at 1000: the delay counts from the first pending command. c is pending when destroy()
   * drops it, yet the buffer still accepts later commands. With NO_DELAY nothing is replaced, so d
   * and e both run.
   */
  @Test public void commandBufferRunsOnlyTheLastCommandAfterTheDelay() {
    final ScanCommandBuffer buffer = new ScanCommandBuffer(handler, 1000);
    t0 = SystemClock.elapsedRealtime();
    buffer.delayExecution(command("a"));
    Ble.advance(handler, 500);
    buffer.delayExecution(command("b"));
    Ble.advance(handler, 500);
    buffer.delayExecution(command("c"));
    // Discards the pending c; nothing is logged at 2000.
    buffer.destroy();
    Ble.advance(handler, 1000);
    // A command buffered from inside a running one gets its own delayed run.
    buffer.delayExecution(new ScanCommand() {
      @Override public void execute() {
        log("f");
        buffer.delayExecution(command("g"));
      }
    });
    Ble.advance(handler, 2000);
    buffer.setScanRequestDelay(ScanCommandBuffer.NO_DELAY);
    buffer.delayExecution(command("d"));
    buffer.delayExecution(command("e"));
    Ble.advance(handler, 0);
    assertEquals("b@1000 f@3000 g@4000 d@4000 e@4000", log.toString().trim());
  }

  /**
   * Cancelling with nothing scheduled is harmless. A second setAlarm replaces the first rather
   * than adding one, and the remaining alarm is an elapsed-realtime wakeup due 3000 ms from now.
   */
  @Test public void systemAlarmIsSetReplacedCancelledAndStartsBeaconService() {
    alarms.cancelAlarm();
    alarms.setAlarm(5000);
    alarms.setAlarm(3000);
    assertEquals(1, systemAlarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = systemAlarms.peekNextScheduledAlarm();
    assertEquals(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
    assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.triggerAtTime);
    // Robolectric reads no manifest here, so the receiver is registered the way the manifest would.
    app.registerReceiver(new SystemAlarmManager.AlarmBroadcastReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    // The alarm's intent reaches the receiver once the main looper idles, and the receiver asks to
    // start BeaconService.
    systemAlarms.fireAlarm(alarm);
    ShadowLooper.idleMainLooper();
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(BeaconService.class.getName(), started.getComponent().getClassName());
    alarms.setAlarm(1000);
    alarms.cancelAlarm();
    assertTrue(systemAlarms.getScheduledAlarms().isEmpty());
  }

  /**
   * Milliseconds until the next scheduled system alarm; an alarm must be scheduled.
   */
  private long alarmIn() {
    return systemAlarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
  }

  // Starts, lets the time pass firing due system alarms as the service's wake-up does, then stops.
  private String run(int sdk, boolean batching, EstimoteScanParams params, long millis) {
    BluetoothScanScheduler scheduler = start(sdk, batching, params);
    // Alarms are only noticed at 500 ms steps; every period used here is a multiple of 500, so
    // ticks land on time.
    for (long t = 0; t < millis; t += 500) {
      Ble.advance(handler, 500);
      ShadowAlarmManager.ScheduledAlarm due = systemAlarms.peekNextScheduledAlarm();
      if (due != null && due.triggerAtTime <= SystemClock.elapsedRealtime()) {
        // The alarm is popped before ticking, so the next step sees only an alarm the scheduler
        // sets afterwards.
        systemAlarms.getNextScheduledAlarm();
        scheduler.onAlarmTick(BluetoothScanScheduler.AlarmType.SYSTEM_ALARM);
        // Runs the handler work the tick posted before the next step.
        Ble.advance(handler, 0);
      }
    }
    scheduler.stop();
    // Lets adapter calls made after stop() run, such as the SDK 35 stop logged 1500 ms later.
    Ble.advance(handler, 1500);
    return log.toString().trim();
  }

  private BluetoothScanScheduler start(int sdk, boolean batching, EstimoteScanParams params) {
    log.setLength(0);
    // Clears any alarm left by a previous run, so peeks in run and alarmIn see only this
    // scheduler's alarms.
    alarms.cancelAlarm();
    BluetoothScanScheduler scheduler = new BluetoothScanSchedulerFactory().getScanSchedulerForAndroidVersion(sdk, app,
        alarms, new FakeScanner(batching), params, handler, new SystemTime(), this);
    // t0 is taken after the factory call and just before startOrRestart, so an immediate start
    // logs at 0.
    t0 = SystemClock.elapsedRealtime();
    scheduler.startOrRestart(params);
    return scheduler;
  }

  private void log(String event) {
    // Each entry ends in a space; callers trim the last one.
    log.append(event).append('@').append(SystemClock.elapsedRealtime() - t0).append(' ');
  }

  private ScanCommand command(final String name) {
    return new ScanCommand() {
      @Override public void execute() {
        log(name);
      }
    };
  }

  @Override public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis) {
    log("scan");
  }

  @Override public void onScanCycleCompleted() {
    log("cycle");
  }

  @Override public void onError(int errorId) {
    log("error");
  }

  /**
   * Logs each adapter call instead of touching Bluetooth; batching sets what isBatchScanAvailable
   * reports, and start always reports success.
   */
  private class FakeScanner implements BluetoothScannerAdapter {
    private final boolean batching;

    FakeScanner(boolean batching) {
      this.batching = batching;
    }

    @Override public boolean isBatchScanAvailable() {
      return batching;
    }

    @Override public void flushBatchScan() {
      log("flush");
    }

    @Override public boolean start(EstimoteScanParams scanParams) {
      log("start");
      return true;
    }

    @Override public void stop() {
      log("stop");
    }

    @Override public void destroy() {
      log("destroy");
    }
  }
}
