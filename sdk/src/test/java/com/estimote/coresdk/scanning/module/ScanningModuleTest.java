package com.estimote.coresdk.scanning.module;

import static com.estimote.coresdk.scanning.internal.ScanType.BACKGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.os.SystemClock;

import com.estimote.coresdk.cloud.internal.ApiUtils;
import com.estimote.coresdk.common.config.Flags;
import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.scanning.Ble;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.scanning.scheduling.SystemAlarmManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class ScanningModuleTest implements ScanningModule.Listener {

  private final Application app = RuntimeEnvironment.getApplication();
  private final ThreadedHandler handler = new ThreadedHandler();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final EstimoteScanParams params = Ble.params(BACKGROUND, 1000, 2000);
  private final StringBuffer log = new StringBuffer();

  @After public void quit() {
    handler.getLooper().quit();
  }

  @Test public void moduleScansWakesUpChangesPeriodsStopsAndIsDestroyed() {
    BluetoothAdapter bt = Ble.on();
    ScanningModule module = module();
    module.startScanning(params);
    Ble.advance(handler, 1500);
    ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
    ScanCallback radio = scanner.getScanCallbacks().iterator().next();
    radio.onScanResult(1, Ble.result(bt, "D1:00:00:00:00:01", Ble.IBEACON, -60, 0));
    Ble.advance(handler, 0);
    radio.onScanFailed(2);
    assertEquals(1000, alarmIn());
    module.wakeup();
    Ble.advance(handler, 0);
    assertEquals(2000, alarmIn());
    module.changeCurrentScanPeriods(new ScanPeriodData(7000, 3000));
    assertEquals(7000, alarmIn());
    // A second change still keeps the background type: too short for Nougat, the scan is stretched to 6 s.
    module.changeCurrentScanPeriods(new ScanPeriodData(1000, 2000));
    assertEquals(6000, alarmIn());
    module.stopScanning();
    module.stopScanning();
    assertFalse(module.isScanning());
    Ble.advance(handler, 1500);
    assertTrue(scanner.getActiveScans().isEmpty());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    module.setScanRequestDelay(0);
    module.startScanning(params);
    Ble.advance(handler, 0);
    assertEquals(1, scanner.getActiveScans().size());
    module.destroy();
    assertTrue(scanner.getActiveScans().isEmpty());
    assertEquals("started D1:00:00:00:00:01-60@h error2 cycle@h stopped started", log.toString().trim());
  }

  @Test public void failedStartLeavesModuleStopped() {
    // With the old API forced, the scheduler reports the adapter's failure (Bluetooth off) at once.
    ApiUtils.getSharedPreferences(app).edit().putBoolean(Flags.FORCE_OLD_SCANNING_API.name(), true).commit();
    ScanningModule module = module();
    module.startScanning(params);
    module.stopScanning();
    assertFalse(module.isScanning());
    assertEquals("", log.toString());
  }

  private ScanningModule module() {
    SystemTime timer = new SystemTime();
    ScanningModule module = new ScanningModuleFactory().create(app, handler, timer, new SystemAlarmManager(app, timer),
        params, new BluetoothAdapterFactory(), new BluetoothScanSchedulerFactory());
    module.setListener(this);
    return module;
  }

  private long alarmIn() {
    return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
  }

  private String thread() {
    return Thread.currentThread() == handler.getLooper().getThread() ? "@h " : " ";
  }

  @Override public void onScanStarted() {
    log.append("started ");
  }

  @Override public void onScanStopped() {
    log.append("stopped ");
  }

  @Override public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestampMillis) {
    log.append(device.getAddress()).append(rssi).append(thread());
  }

  @Override public void onScanCycleCompleted() {
    log.append("cycle").append(thread());
  }

  @Override public void onError(int errorId) {
    log.append("error").append(errorId).append(thread());
  }
}
