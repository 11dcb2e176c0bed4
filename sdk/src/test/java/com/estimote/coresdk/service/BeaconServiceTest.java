/*
 * Runs BeaconService end to end under Robolectric on a shadow Bluetooth adapter, with system
 * alarms driving its scan cycle. The test makes the adapter report offloaded filtering and
 * registers a client through the service's messenger binder. It then starts the service and fires
 * each scheduled alarm by hand, feeding the receiver's start request back into the service. It
 * checks the scan filters and settings, and that a finished scan period sends one telemetry
 * message and stops scanning. It also checks that the next alarm resumes scanning, and that
 * destroying the service leaves no scan or alarm behind.
 */
package com.estimote.coresdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.IBluetooth;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.estimote.coresdk.scanning.scheduling.SystemAlarmManager;
import static com.estimote.coresdk.scanning.Ble.advance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

  // The adapter's IBluetooth (null under Robolectric on SDK 35): offloaded filtering on, batching off.
  public static class Offloading {
    public boolean isOffloadedFilteringSupported() {
      return true;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Message> received = new ArrayList<>();
  private ServiceController<BeaconService> service;

  @Test public void alarmsDriveScanCyclesToBoundClient() throws Exception {
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    // Replaces the adapter's binder interface with a proxy backed by Offloading.
    ReflectionHelpers.setField(adapter, "mService", ReflectionHelpers.createDelegatingProxy(IBluetooth.class, new Offloading()));
    shadowOf(adapter).setEnabled(true);
    // Stands in for the manifest's receiver entry.
    app.registerReceiver(new SystemAlarmManager.AlarmBroadcastReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    service = Robolectric.buildService(BeaconService.class).create();
    Message register = Message.obtain(null, BeaconServiceMessenger.MSG_REGISTER_CLIENT);
    // Message.obtain(msg) copies each reply, since the looper recycles the original after
    // handleMessage returns.
    register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override public void handleMessage(Message msg) {
        received.add(Message.obtain(msg));
      }
    });
    // Registration goes through the same binder a bound client would get.
    new Messenger(service.get().onBind(new Intent())).send(register);

    service.startCommand(0, 1);
    // Gives the deferred first start time to reach the scanner.
    advance(1500);
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
    assertEquals(5, scan.scanFilters().size());
    assertEquals(ScanSettings.SCAN_MODE_BALANCED, scan.scanSettings().getScanMode());
    // A report delay of 0 means results arrive one by one, not batched.
    assertEquals(0, scan.scanSettings().getReportDelayMillis());

    // The first alarm, 10000 ms out, ends the scan period. Nothing was scanned, so the client gets
    // one telemetry message with an empty list, and scanning stops.
    fireAlarm(10000);
    assertEquals(1, received.size());
    assertEquals(BeaconServiceMessenger.MSG_TELEMETRY, received.get(0).what);
    assertTrue(received.get(0).getData().getParcelableArrayList(BeaconServiceMessenger.EXTRA_TELEMETRY).isEmpty());
    assertTrue(scanner.getActiveScans().isEmpty());
    // The next alarm, 5000 ms later, ends the wait and restarts scanning without sending another
    // message.
    fireAlarm(5000);
    assertEquals(1, scanner.getActiveScans().size());
    assertEquals(1, received.size());

    service.destroy();
    assertTrue(scanner.getActiveScans().isEmpty());
    assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
  }

  // Checks the next alarm is due in delay ms, lets the clock reach it and fires it; the receiver's start
  // request is handed to the service as the system would.
  private void fireAlarm(long delay) {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(SystemClock.elapsedRealtime() + delay, alarm.getTriggerAtMs());
    advance(delay);
    alarms.fireAlarm(alarm);
    // Lets the receiver handle the broadcast so its start request is recorded.
    advance(0);
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(BeaconService.class.getName(), start.getComponent().getClassName());
    // startId 2 follows the 1 used by the first startCommand.
    service.withIntent(start).startCommand(0, 2);
    advance(0);
  }
}
