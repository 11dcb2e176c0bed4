/*
 * Runs a background Bluetooth scan inside an Android service and reports results to bound clients.
 * onCreate wires everything in order: parsers into the chain, scan filters and params, the
 * tracker's interval, a handler thread, and a scanning module whose listener feeds each
 * advertisement to the chain. Parsers hand packets to the tracker either directly or after a cloud
 * resolver calls back, always with the time the packet was heard. When a cycle ends, the tracker's
 * snapshot goes to each observer along with the messenger. onStartCommand starts or wakes the
 * module, and onDestroy tears it down before ending the handler thread.
 */
package com.estimote.coresdk.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.estimote.coresdk.common.internal.time.SystemTime;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.observation.internal.observer.PacketObserver;
import com.estimote.coresdk.observation.internal.observer.TelemetryPacketObserver;
import com.estimote.coresdk.observation.internal.tracking.PacketTracker;
import com.estimote.coresdk.observation.internal.tracking.PacketTrackerImpl;
import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.internal.estimators.caches.CacheType;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCacheBuilder;
import com.estimote.coresdk.recognition.internal.parsers.AbstractParser;
import com.estimote.coresdk.recognition.internal.parsers.BeaconParser;
import com.estimote.coresdk.recognition.internal.parsers.ConfigurableDeviceParser;
import com.estimote.coresdk.recognition.internal.parsers.EddystoneEidParser;
import com.estimote.coresdk.recognition.internal.parsers.MirrorParser;
import com.estimote.coresdk.recognition.internal.parsers.NearableParser;
import com.estimote.coresdk.recognition.internal.parsers.ParsersChain;
import com.estimote.coresdk.recognition.internal.parsers.SecureBeaconParser;
import com.estimote.coresdk.recognition.internal.parsers.UnparsedScanRecord;
import com.estimote.coresdk.recognition.internal.resolvers.EidResolver;
import com.estimote.coresdk.recognition.internal.resolvers.NearableResolver;
import com.estimote.coresdk.recognition.internal.resolvers.SecureUuidResolver;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.packets.ConfigurableDevice;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.recognition.packets.Mirror;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.packets.Packet;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.repackaged.android_21.ScanRecord;
import com.estimote.coresdk.scanning.bluetooth.adapters.BluetoothAdapterFactory;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterFactoryImpl;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterManager;
import com.estimote.coresdk.scanning.bluetooth.filters.FilterManagerFactory;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.bluetooth.settings.EstimoteScanSettingsFactory;
import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.internal.ThreadedHandler;
import com.estimote.coresdk.scanning.module.ScanningModule;
import com.estimote.coresdk.scanning.module.ScanningModuleFactory;
import com.estimote.coresdk.scanning.scheduling.BluetoothScanSchedulerFactory;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;
import com.estimote.coresdk.scanning.scheduling.SystemAlarmManager;

import java.util.Arrays;
import java.util.List;

/**
 * Scans for packets and reports them to bound clients (see BeaconServiceMessenger). Advertisements
 * go through the parsers, and through the resolvers where the cloud knows more, into the tracker;
 * every completed scan cycle hands the tracker's snapshot to the observers.
 */
public class BeaconService extends Service {

  /**
   * Passed to L.d as the flag for the scan started and stopped messages; error logging in onError
   * does not use it.
   */
  private static final boolean DBG = false;

  // Background scanning: SystemAlarmManager's alarms (start commands, see onStartCommand) drive the
  // cycles. Scan plus wait stays above Nougat's 6000 ms minimum, so the scanner rests while waiting.
  private static final ScanPeriodData SCAN_PERIODS = new ScanPeriodData(10000, 5000);

  // The types the parsers below produce. FilterFactoryImpl has no filter for BEACON and CONFIGURABLE_DEVICE.
  private static final PacketType[] PARSED_TYPES = {PacketType.BEACON, PacketType.CONFIGURABLE_DEVICE,
      PacketType.EDDYSTONE_EID, PacketType.MIRROR, PacketType.NEARABLE};

  /**
   * One clock serves the scanning module, the alarm manager and the cycle timestamp in
   * onScanCycleCompleted, so all of them measure on the same elapsed-realtime base.
   */
  private final SystemTime timer = new SystemTime();
  /**
   * The tracker collects packets through found and hands them out, cycle by cycle, through
   * newCycle; notifyNewScanInterval is called on it in onCreate before scanning starts.
   */
  private final PacketTracker tracker = new PacketTrackerImpl();
  /**
   * A fixed-size list from Arrays.asList holding only the telemetry observer; a new observer has
   * to be added here, because the list cannot grow later.
   */
  private final List<PacketObserver> observers = Arrays.<PacketObserver>asList(new TelemetryPacketObserver());
  /**
   * Its binder is returned from onBind, and the same instance is passed to every observer, so
   * bound clients receive what the observers report.
   */
  private final BeaconServiceMessenger messenger = new BeaconServiceMessenger();
  /**
   * One resolver of each kind for the service's lifetime, so whatever a resolver keeps between
   * calls carries over from scan to scan.
   */
  private final SecureUuidResolver secureUuidResolver = new SecureUuidResolver();
  private final NearableResolver nearableResolver = new NearableResolver();
  private final EidResolver eidResolver = new EidResolver();
  /**
   * addParsers registers six parsers into this chain; onLeScan passes every scan result through
   * it.
   */
  private final ParsersChain parsersChain = new ParsersChain(6);

  /**
   * These three are assigned only in onCreate. Android calls onCreate before onStartCommand,
   * onBind or onDestroy, which all dereference them.
   */
  private ThreadedHandler handler;
  private ScanningModule scanningModule;
  private EstimoteScanParams scanParams;

  @Override public void onCreate() {
    super.onCreate();
    // The chain is filled first, so it is complete before the listener set below can deliver any
    // result.
    addParsers();

    // The manager is chosen for the running SDK version; its filters end up in the scan params
    // through createScanFiltersList.
    FilterManager filterManager = new FilterManagerFactory()
        .getFilterManagerForAndroidVersion(Build.VERSION.SDK_INT, new FilterFactoryImpl());
    for (PacketType packetType : PARSED_TYPES) {
      filterManager.addFilter(packetType);
    }
    // BEACON has no packet filter; a region without UUID lets every iBeacon frame through.
    filterManager.addFilter(new BeaconRegion("any-beacon", null, null, null));

    // Built once and reused: every onStartCommand that finds the module idle starts it with these
    // same params.
    scanParams = new EstimoteScanParams(SCAN_PERIODS, ScanType.BACKGROUND, false,
        filterManager.createScanFiltersList(), new EstimoteScanSettingsFactory(Build.VERSION.SDK_INT));
    // The full cycle, 10000 + 5000 = 15000 ms, is the interval given to the tracker.
    tracker.notifyNewScanInterval(SCAN_PERIODS.scanPeriodMillis + SCAN_PERIODS.waitTimeMillis);

    // The module gets its own HandlerThread through this handler; that thread is ended only by the
    // quit in onDestroy.
    handler = new ThreadedHandler();
    scanningModule = new ScanningModuleFactory().create(this, handler, timer,
        new SystemAlarmManager(this, timer), scanParams, new BluetoothAdapterFactory(),
        new BluetoothScanSchedulerFactory());
    // The listener is installed in onCreate, before any start command can start scanning, so the
    // first results already reach the chain.
    scanningModule.setListener(new ScanningModule.Listener() {
      // The record's device, RSSI, scan record and timestamp are wrapped unchanged; the parsers
      // read them and notify their listeners.
      @Override public void onLeScan(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestamp) {
        // The adapter already turned the result's time into elapsed-realtime milliseconds.
        parsersChain.process(new UnparsedScanRecord(device, rssi, scanRecord, timestamp));
      }

      @Override public void onScanCycleCompleted() {
        // The snapshot's time comes from the shared clock on the same elapsed-realtime base as the
        // scan timestamps, so the tracker compares like with like.
        SingleScan scan = tracker.newCycle(timer.getElapsedRealtime());
        // Every observer gets the same snapshot and the same messenger.
        for (PacketObserver observer : observers) {
          observer.process(scan, messenger);
        }
      }

      // A failure is only logged; nothing here restarts scanning, so the next start command is the
      // next chance to scan.
      @Override public void onError(int errorId) {
        L.e("Scanning failed, error " + errorId);
      }

      @Override public void onScanStarted() {
        L.d(DBG, "Scanning started.");
      }

      @Override public void onScanStopped() {
        L.d(DBG, "Scanning stopped.");
      }
    });
  }

  /**
   * The first start command starts scanning. Later ones come from SystemAlarmManager's alarms.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A start command that arrives while the module is scanning only wakes it, so a repeated
    // command does not start a second scan.
    if (scanningModule.isScanning()) {
      scanningModule.wakeup();
    } else {
      scanningModule.startScanning(scanParams);
    }
    // START_STICKY asks Android to recreate the service after it is killed, which calls
    // onStartCommand again with a null intent; the intent is not read here, so scanning simply
    // restarts.
    return START_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    // Every bind gets the binder of the one messenger instance, so all clients register with the
    // same client list.
    return messenger.getBinder();
  }

  /**
   * Scanning is stopped and the module destroyed before the looper quits, so the module's thread
   * is ended only once the module is done with it.
   */
  @Override public void onDestroy() {
    scanningModule.stopScanning();
    scanningModule.destroy();
    handler.getLooper().quit();
    super.onDestroy();
  }

  /**
   * BeaconParser, ConfigurableDeviceParser and MirrorParser report straight to the tracker. The
   * secure beacon, EID and nearable parsers first call a resolver, and their packet reaches the
   * tracker only if onResolved is called.
   */
  private void addParsers() {
    parsersChain.addParser(new BeaconParser(smoothingCache(), this.<Beacon>toTracker()));
    parsersChain.addParser(new SecureBeaconParser(smoothingCache(), new AbstractParser.Listener<Beacon>() {
      // timestamp is final so the resolver callback, which may run later, records when the packet
      // was heard rather than when it was resolved.
      @Override public void onParsed(Beacon beacon, final long timestamp) {
        secureUuidResolver.tryToResolve(beacon, new SecureUuidResolver.ResolveCallback() {
          @Override public void onResolved(Beacon resolved) {
            tracker.found(resolved, timestamp);
          }
        });
      }
    }));
    parsersChain.addParser(new ConfigurableDeviceParser(smoothingCache(), this.<ConfigurableDevice>toTracker()));
    parsersChain.addParser(new EddystoneEidParser(smoothingCache(), new AbstractParser.Listener<EddystoneEIDFrame>() {
      @Override public void onParsed(EddystoneEIDFrame frame, final long timestamp) {
        eidResolver.tryToResolve(frame, new EidResolver.ResolveCallback() {
          @Override public void onResolved(Eddystone eddystone) {
            tracker.found(eddystone, timestamp);
          }
        });
      }
    }));
    parsersChain.addParser(new MirrorParser(smoothingCache(), this.<Mirror>toTracker()));
    parsersChain.addParser(new NearableParser(smoothingCache(), new AbstractParser.Listener<Nearable>() {
      @Override public void onParsed(Nearable nearable, final long timestamp) {
        nearableResolver.tryToResolve(nearable, new NearableResolver.ResolveCallback() {
          @Override public void onResolved(Nearable resolved) {
            tracker.found(resolved, timestamp);
          }
        });
      }
    }));
  }

  /**
   * Generic so a single helper serves each packet type; the listener forwards the packet and its
   * timestamp to tracker.found unchanged.
   */
  private <T extends Packet> AbstractParser.Listener<T> toTracker() {
    return new AbstractParser.Listener<T>() {
      @Override public void onParsed(T packet, long timestamp) {
        tracker.found(packet, timestamp);
      }
    };
  }

  // One cache per parser, so a record two parsers read is not counted twice.
  private static RssiCache smoothingCache() {
    // Each call builds a fresh running-average cache; smoothingCache is called once per parser,
    // which is what gives every parser its own cache.
    return new RssiCacheBuilder(CacheType.RUNNING_AVERAGE).build();
  }
}
