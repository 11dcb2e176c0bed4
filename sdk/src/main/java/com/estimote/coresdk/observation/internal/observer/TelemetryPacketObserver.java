/*
 * Handles the Estimote telemetry packets of each scan cycle. process pulls them from the
 * SingleScan and orders them strongest signal first. When the cloud reports a login or auth token,
 * it also uploads a cloud copy of each, and it always hands the same sorted list to the
 * messenger's telemetry callbacks. Each cloud record is stamped with the time of conversion, not
 * the time the packet was received.
 */
package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.PacketType;
import com.estimote.coresdk.service.BeaconServiceMessenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TelemetryPacketObserver implements PacketObserver {

  /**
   * Sorts by RSSI in descending order: for readings -50 and -70, compare(-50, -70) returns -1, so
   * -50 comes first.
   */
  private static final Comparator<EstimoteTelemetry> RSSI_COMPARATOR = new Comparator<EstimoteTelemetry>() {
    public int compare(EstimoteTelemetry lhs, EstimoteTelemetry rhs) {
      // revert order, so bigger RSSI is first
      return rhs.rssi < lhs.rssi ? -1 : (rhs.rssi == lhs.rssi ? 0 : 1);
    }

  };
  private final Map<String, EstimoteTelemetry> processedTelemetries = new HashMap<>();

  @Override public void process(SingleScan singleScan, BeaconServiceMessenger messenger) {
    List<EstimoteTelemetry> telemetries = getTelemetries(singleScan);
    messenger.invokeTelemetryCallbacks(telemetries);
  }

  private List<EstimoteTelemetry> getTelemetries(SingleScan singleScan) {
    // The list comes straight from the scan's map, so sorting it also reorders the scan's own
    // list.
    List<EstimoteTelemetry> telemetries = singleScan.getBeaconsOfType(PacketType.ESTIMOTE_TELEMETRY);
    Collections.sort(telemetries, RSSI_COMPARATOR);

    // An empty cycle or missing credentials skips the cloud call entirely, but the callbacks still
    // run with the list.
    if (!telemetries.isEmpty() && InternalEstimoteCloud.getInstance().isLoggedInOrUsingAuthToken()) {
      List<Telemetry> cloudTelemetries = new ArrayList<>();
      for (EstimoteTelemetry telemetry : telemetries) {
        cloudTelemetries.add(convertToCloudModel(telemetry));
      }
      InternalEstimoteCloud.getInstance().updateTelemetry(cloudTelemetries);
    }

    return telemetries;
  }

  private Telemetry convertToCloudModel(EstimoteTelemetry telemetry) {
    Telemetry cloudTelemetry = new Telemetry();
    cloudTelemetry.identifier = telemetry.deviceId;
    cloudTelemetry.acceleration = telemetry.accelerometer;
    cloudTelemetry.ambientLight = telemetry.ambientLight.floatValue();
    cloudTelemetry.batteryVoltage = telemetry.batteryVoltage;
    cloudTelemetry.magneticField = telemetry.magnetometer;
    cloudTelemetry.temperature = telemetry.temperature.floatValue();
    cloudTelemetry.motion = new Telemetry.Motion();
    cloudTelemetry.motion.currentState = telemetry.motionState;
    // Each duration's unit converts its value to seconds, so a two-minute duration becomes 120
    // whatever unit the packet used.
    cloudTelemetry.motion.currentStateDuration = telemetry.motionDuration.unit.toSeconds(telemetry.motionDuration.value);
    cloudTelemetry.motion.previousStateDuration = telemetry.previousMotionDuration.unit.toSeconds(telemetry.previousMotionDuration.value);
    cloudTelemetry.uptime = telemetry.uptime.unit.toSeconds(telemetry.uptime.value);
    cloudTelemetry.warnings = new Telemetry.Warnings();
    cloudTelemetry.warnings.applicationError = telemetry.applicationError;
    cloudTelemetry.warnings.rtcError = telemetry.rtcError;
    cloudTelemetry.timestamp = System.currentTimeMillis();
    cloudTelemetry.pressure = telemetry.pressure.floatValue();
    return cloudTelemetry;
  }
}
