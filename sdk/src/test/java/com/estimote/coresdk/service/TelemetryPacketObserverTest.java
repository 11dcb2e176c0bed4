/*
 * Feeds telemetry packets through a packet tracker and TelemetryPacketObserver and checks both
 * outputs: the message sent to clients registered on a BeaconServiceMessenger, and the upload
 * recorded by a stubbed cloud. setUp registers a client that renders each received telemetry list
 * as "id rssi;" entries, so every message becomes one string. Uploads are counted from the stub's
 * /v1/telemetry requests and stored packets from its state. Both counts are compared with values
 * taken at the start of each test.
 */
package com.estimote.coresdk.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.estimote.coresdk.cloud.internal.InternalEstimoteCloudTest;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.observation.internal.observer.TelemetryPacketObserver;
import com.estimote.coresdk.observation.internal.tracking.PacketTrackerImpl;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry;
import com.estimote.coresdk.recognition.packets.EstimoteTelemetry.Duration;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.stubs.CloudStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TelemetryPacketObserverTest {

  /**
   * Static so the static helpers can read it; setUp replaces it for each test.
   */
  private static CloudStub stub;

  private final BeaconServiceMessenger messenger = new BeaconServiceMessenger();
  private final PacketTrackerImpl tracker = new PacketTrackerImpl();
  private final TelemetryPacketObserver observer = new TelemetryPacketObserver();
  private final List<String> received = new ArrayList<>();

  @Before public void setUp() throws Exception {
    stub = InternalEstimoteCloudTest.stub();
    Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override public void handleMessage(Message msg) {
        StringBuilder text = new StringBuilder();
        for (EstimoteTelemetry t : msg.getData().<EstimoteTelemetry>getParcelableArrayList(BeaconServiceMessenger.EXTRA_TELEMETRY)) {
          text.append(t.deviceId.toHexString()).append(' ').append(t.rssi).append(';');
        }
        received.add(text.toString());
      }
    });
    Message register = Message.obtain(null, BeaconServiceMessenger.MSG_REGISTER_CLIENT);
    register.replyTo = client;
    new Messenger(messenger.getBinder()).send(register);
    // Idles the main looper so the registration is handled before the test sends telemetry.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Packets at -80, -50 and -65 reach the client strongest first: 02, 03, 01. The upload keeps
   * that order, so the first stored entry is 02. Its 2-minute uptime is stored as 120 and its
   * 1-hour motion duration as 3600, both in seconds.
   */
  @Test public void sendsTelemetrySortedByRssiAndUploadsIt() throws Exception {
    EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "app-1", "token-1");
    int before = stored().size();
    tracker.found(telemetry("01", -80), 0);
    tracker.found(telemetry("02", -50), 0);
    tracker.found(telemetry("03", -65), 0);
    observer.process(tracker.newCycle(0), messenger);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(asList("02 -50;03 -65;01 -80;"), received);
    // Uploads finish off the test thread, so the stub is polled until three new entries exist.
    JsonArray stored = awaitStored(before + 3);
    JsonObject first = stored.get(before).getAsJsonObject();
    assertEquals("02", first.get("identifier").getAsString());
    assertEquals(120, first.get("uptime").getAsLong());
    assertEquals(3600, first.getAsJsonObject("motion").get("previous_state_duration").getAsLong());
  }

  /**
   * Three cycles are processed. Without an account, the packet still reaches the client but is not
   * uploaded. An empty cycle with an account sends an empty message and no upload. A cycle with
   * packets and an account uploads once. The tracker still holds 04 from the first cycle, so the
   * last message lists it before 05, ordered by rssi.
   */
  @Test public void uploadsOnlyWithSomethingToSendAndAnAccount() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    int before = uploads();
    EstimoteSDK.initialize(app, null, null);
    tracker.found(telemetry("04", -60), 0);
    observer.process(tracker.newCycle(0), messenger);
    EstimoteSDK.initialize(app, "app-1", "token-1");
    // A fresh tracker yields a cycle with no packets.
    observer.process(new PacketTrackerImpl().newCycle(0), messenger);
    tracker.found(telemetry("05", -70), 0);
    observer.process(tracker.newCycle(0), messenger);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(asList("04 -60;", "", "04 -60;05 -70;"), received);
    InternalEstimoteCloudTest.await(() -> uploads() > before);
    Thread.sleep(200); // uploads the gate should have held back were sent first
    // Exactly one upload: only the third cycle had both packets and an account.
    assertEquals(before + 1, uploads());
  }

  /**
   * Counts every /v1/telemetry request the stub recorded, so tests compare with a count taken
   * first.
   */
  private static int uploads() {
    int count = 0;
    for (CloudStub.Recorded request : stub.requests()) {
      count += request.path.equals("/v1/telemetry") ? 1 : 0;
    }
    return count;
  }

  /**
   * Polls until at least count entries are stored, then returns a fresh copy.
   */
  private static JsonArray awaitStored(int count) throws InterruptedException {
    InternalEstimoteCloudTest.await(() -> stored().size() >= count);
    return stored();
  }

  private static JsonArray stored() {
    synchronized (stub) {
      // Copied under the stub's lock so later writes do not change what the test reads; a missing
      // telemetry key yields an empty array.
      JsonArray telemetry = stub.state().getAsJsonArray("telemetry");
      return telemetry == null ? new JsonArray() : telemetry.deepCopy();
    }
  }

  private static EstimoteTelemetry telemetry(String id, int rssi) {
    // Only the id and rssi vary, so sorting and matching depend on those two alone.
    return new EstimoteTelemetry(DeviceId.fromString(id), rssi, null, null, 1.0, 20.0, 1000.0, 3.0, true,
        new Duration(TimeUnit.SECONDS, 5), new Duration(TimeUnit.HOURS, 1), new Duration(TimeUnit.MINUTES, 2),
        false, true);
  }
}
