package com.estimote.coresdk.recognition.internal.estimators.caches;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.common.internal.utils.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RssiCacheBuilder {

  private final CacheType cacheType;

  public RssiCacheBuilder(CacheType cacheType) {
    this.cacheType = Preconditions.checkNotNull(cacheType, "cacheType == null");
  }

  public RssiCache build() {
    switch (cacheType) {
      case RUNNING_AVERAGE:
        return new RunningAverageRssiCache();
      case NO_CACHE:
      default:
        return new RssiCache() {
          @Override
          public int getEstimatedRssiForDevice(BluetoothDevice device, int rssi, long timestamp) {
            return rssi;
          }
        };
    }
  }

  /**
   * Keeps each device's readings of the last WINDOW_MILLIS, keyed by MAC address, and answers
   * with their rounded mean. A reading is kept until one at least WINDOW_MILLIS newer arrives, so
   * a device seen again after a pause starts over from its new reading.
   */
  private static class RunningAverageRssiCache implements RssiCache {

    private static final long WINDOW_MILLIS = TimeUnit.SECONDS.toMillis(5);
    /** Past this many devices, devices with no reading in the window are dropped. */
    private static final int MAX_DEVICES = 200;

    private static class Reading {
      final int rssi;
      final long timestamp;

      Reading(int rssi, long timestamp) {
        this.rssi = rssi;
        this.timestamp = timestamp;
      }
    }

    private final Map<String, Deque<Reading>> readings = new HashMap<>();

    @Override public synchronized int getEstimatedRssiForDevice(BluetoothDevice device, int rssi,
        long timestamp) {
      if (readings.size() > MAX_DEVICES) {
        removeStaleDevices(timestamp);
      }
      Deque<Reading> deviceReadings = readings.get(device.getAddress());
      if (deviceReadings == null) {
        deviceReadings = new ArrayDeque<>();
        readings.put(device.getAddress(), deviceReadings);
      }
      deviceReadings.addLast(new Reading(rssi, timestamp));
      while (deviceReadings.peekFirst().timestamp <= timestamp - WINDOW_MILLIS) {
        deviceReadings.removeFirst();
      }

      long sum = 0;
      for (Reading reading : deviceReadings) {
        sum += reading.rssi;
      }
      return (int) Math.round((double) sum / deviceReadings.size());
    }

    private void removeStaleDevices(long timestamp) {
      for (Iterator<Deque<Reading>> it = readings.values().iterator(); it.hasNext(); ) {
        if (it.next().peekLast().timestamp <= timestamp - WINDOW_MILLIS) {
          it.remove();
        }
      }
    }
  }
}
