package com.estimote.coresdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.scanning.scheduling.SystemAlarmManager;
import static com.estimote.coresdk.scanning.Ble.advance;
import static com.estimote.coresdk.scanning.Ble.result;
import com.estimote.coresdk.service.BeaconService;
import com.estimote.coresdk.service.BeaconServiceMessenger;
import com.estimote.coresdk.stubs.CloudStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;


/**
 * The host's part around BeaconService: Bluetooth on, a bound client, the start command, the radio
 * handing the scanner two advertisements (one resolved through the cloud stand-in), and the alarm that ends the scan period waking the service. Run with
 * mvn -q verify -pl sdk -am -Dtest=ServiceExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

  // Flags, then Apple's iBeacon data: B9407F30-F5F8-466E-AFF9-25556B57FE6D, major 1, minor 2, power -59.
  private static final String IBEACON = "020106 1aff4c00 0215 b9407f30f5f8466eaff925556b57fe6d 0001 0002 c5";
  // The same with a secure UUID, which the service resolves through the cloud (the stand-in).
  private static final String SECURE = "020106 1aff4c00 0215 d0d3fa86ca7645ec9bd96af4a1b2c3d4 0001 0002 c5";

  @Test public void run() throws Exception {
    ShadowLog.stream = System.out; // the library's log
    CloudStub cloud = CloudStub.start(0);
    System.setProperty("coresdk.cloud.url", cloud.url());
    Application app = RuntimeEnvironment.getApplication();
    EstimoteSDK.initialize(app, "app-1", "token-1");
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    // The receiver the manifest declares; Robolectric reads no library manifest here.
    app.registerReceiver(new SystemAlarmManager.AlarmBroadcastReceiver(), new IntentFilter(), Context.RECEIVER_NOT_EXPORTED);

    ServiceController<BeaconService> service = Robolectric.buildService(BeaconService.class).create();
    final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override public void handleMessage(Message msg) {
        msg.getData().setClassLoader(getClass().getClassLoader());
        System.out.println("client got what=" + msg.what + ": "
            + msg.getData().getParcelableArrayList(BeaconServiceMessenger.EXTRA_TELEMETRY));
      }
    });
    ComponentName name = new ComponentName(app, BeaconService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent()));
    app.bindService(new Intent(app, BeaconService.class), new ServiceConnection() {
      @Override public void onServiceConnected(ComponentName name, IBinder binder) {
        Message register = Message.obtain(null, BeaconServiceMessenger.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        try {
          new Messenger(binder).send(register);
        } catch (RemoteException e) {
          throw new IllegalStateException(e);
        }
      }

      @Override public void onServiceDisconnected(ComponentName name) {
      }
    }, Context.BIND_AUTO_CREATE);

    service.startCommand(0, 1);
    advance(2000); // the scan request waits 1.5 s in the command buffer
    ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      System.out.println("scanner asked: " + scan.scanFilters().size() + " filters, " + scan.scanSettings().getScanMode()
          + " scan mode, " + scan.scanSettings().getReportDelayMillis() + " ms report delay");
    }
    ScanCallback radio = scanner.getScanCallbacks().iterator().next();
    radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "D1:00:00:00:00:01", IBEACON, -60, SystemClock.elapsedRealtimeNanos()));
    radio.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(adapter, "D1:00:00:00:00:02", SECURE, -70, SystemClock.elapsedRealtimeNanos()));
    for (int i = 0; i < 200 && cloud.requests().isEmpty(); i++) {
      Thread.sleep(10);
    }
    // The scan period ends with the system alarm: its receiver starts the service, which wakes the scan.
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    advance(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
    alarms.fireAlarm(alarm);
    service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    advance(0);

    System.out.println("alarms set: " + alarms.getScheduledAlarms().size());
    service.destroy();
    System.out.println("scans after destroy: " + scanner.getActiveScans().size());
    for (CloudStub.Recorded request : cloud.requests()) {
      System.out.println("stand-in asked: " + request.method + " " + request.path);
    }
    cloud.stop();
  }
}
