/*
 * Exercises InternalEstimoteCloud against a CloudStub whose url is written into the coresdk system
 * properties, with the client singletons rebuilt before each test. Each test initializes
 * EstimoteSDK, issues a request with a Cb callback, and await idles the main looper until the
 * callback fires; call and ok wrap that pattern. Assertions then read the reply, the last request
 * the stub recorded (header, method, query, body) or the JSON state it keeps. The stub and its
 * state live for the whole JVM, so state checks look for values the test itself wrote.
 */
package com.estimote.coresdk.cloud.internal;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.google.ProximityBeaconCloud;
import com.estimote.coresdk.cloud.model.*;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.Gson;
import com.estimote.coresdk.stubs.CloudStub;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class InternalEstimoteCloudTest {
  /**
   * DeviceId and MacAddress compare by bytes, so these constants equal the ids the client parses
   * from cloud replies whatever their case or separators.
   */
  static final MacAddress MAC = MacAddress.fromString("D0:D3:FA:86:CA:76");
  static final DeviceId D1 = DeviceId.fromString("0123456789abcdef0123456789abcdef"),
      D2 = DeviceId.fromString("fedcba9876543210fedcba9876543210"), LTE = DeviceId.fromString("00112233445566778899aabbccddeeff");
  /**
   * Static and started once, so every test in the JVM talks to the same stub and sees the same
   * recorded requests and state.
   */
  static CloudStub stub;
  InternalEstimoteCloud cloud;

  /**
   * One stand-in per JVM. The cloud clients are dropped, as in a new process: they read the
   * endpoint properties once and would keep an earlier test's Application.
   */
  public static synchronized CloudStub stub() throws Exception {
    // Guarded by the synchronized method, so only the first caller starts the stub and points both
    // endpoint properties at its url.
    if (stub == null) {
      stub = CloudStub.start(0);
      System.setProperty("coresdk.cloud.url", stub.url());
      System.setProperty("coresdk.proximitybeacon.url", stub.url());
    }
    // Clearing the static INSTANCE field by reflection forces the next getInstance to build a new
    // client, which then reads the properties and the current Application.
    for (Class<?> client : new Class<?>[] {InternalEstimoteCloud.class, ProximityBeaconCloud.class}) {
      java.lang.reflect.Field instance = client.getDeclaredField("INSTANCE");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    return stub;
  }

  /** Runs the main looper until done: Retrofit answers on it (or on its own pool). */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // Polls up to 1000 times with a 5 ms sleep, so the wait is bounded at roughly five seconds
    // plus idling time; the final assertTrue turns a timeout into a test failure.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(5);
    }
    assertTrue(done.getAsBoolean());
  }

  static class Cb<T> implements CloudCallback<T> {
    /**
     * Only done is volatile: value and error are written before done, so a thread that reads done
     * as true also sees them, even when the callback ran on another thread.
     */
    volatile boolean done;
    T value;
    EstimoteCloudException error;
    @Override public void success(T v) { value = v; done = true; }
    @Override public void failure(EstimoteCloudException e) { error = e; done = true; }
  }

  <T> Cb<T> call(Consumer<Cb<T>> request) throws InterruptedException {
    // The callback is created before the request runs, so the reply has somewhere to land whether
    // it arrives synchronously or later.
    Cb<T> cb = new Cb<>();
    request.accept(cb);
    await(() -> cb.done);
    return cb;
  }

  <T> T ok(Consumer<Cb<T>> request) throws InterruptedException {
    Cb<T> cb = call(request);
    // Fails the test on any cloud error, so callers of ok only ever see a successful value; the
    // explicit this.<...> type arguments at call sites pick T.
    assertNull(cb.error);
    return cb.value;
  }

  static CloudStub.Recorded last() {
    List<CloudStub.Recorded> all = stub.requests();
    // Assumes at least one request was recorded; with none, get(-1) throws.
    return all.get(all.size() - 1);
  }

  /** JSON text the stand-in keeps under the key (other tests share it, so look for own values). */
  static String stored(String key) {
    // Reads under the stub's lock; a missing key becomes the text "null" through String.valueOf,
    // so contains checks then fail instead of throwing.
    synchronized (stub) {
      return String.valueOf(stub.state().get(key));
    }
  }

  static JsonObject state(String coll, String id) {
    // Reads state.coll.id; if either level is absent, getAsJsonObject yields null and the chained
    // call throws NullPointerException.
    return stub.state().getAsJsonObject(coll).getAsJsonObject(id);
  }

  @Before public void setUp() throws Exception {
    // The clients are reset before initialize, so the fresh client built by getInstance carries
    // the app id and token set here.
    stub();
    EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), "app-1", "token-1");
    cloud = InternalEstimoteCloud.getInstance();
  }

  @Test public void account() throws Exception {
    // Initializing without app id and token leaves the login session as the only credential for
    // the rest of this test.
    EstimoteSDK.initialize(RuntimeEnvironment.getApplication(), null, null);
    assertFalse(cloud.isLoggedIn());
    User user = ok(c -> cloud.login("dev@example.com", "secret", c));
    assertEquals(Integer.valueOf(7), user.id);
    assertTrue(cloud.isLoggedIn() && InternalEstimoteCloud.isLoggedInOrUsingAuthToken());
    assertEquals("dev@example.com", cloud.currentlyLoggedInUser().email);
    assertEquals(2, this.<List<BeaconInfo>>ok(cloud::getBeacons).size());
    // A logged-in client authenticates with the session cookie and sends no Authorization header,
    // the opposite of the app-token case in beacons.
    assertTrue(last().header("Cookie").startsWith("session="));
    assertNull(last().header("Authorization"));
    User reminded = new User();
    reminded.email = "dev@example.com";
    ok((Cb<Void> c) -> cloud.remindPassword(reminded, c));
    assertTrue(stored("password_resets").contains("dev@example.com"));
    cloud.logout();
    // logout clears both login checks, and the next request is refused with 401 because no
    // credential is left.
    assertFalse(cloud.isLoggedIn() || InternalEstimoteCloud.isLoggedInOrUsingAuthToken());
    assertEquals(401, call(cloud::getBeacons).error.errorCode);
  }

  @Test public void beacons() throws Exception {
    assertEquals(2, this.<List<BeaconInfo>>ok(cloud::getBeacons).size());
    // With app id and token the client sends this Authorization header and no cookie.
    assertEquals("Basic YXBwLTE6dG9rZW4tMQ==", last().header("Authorization"));
    assertNull(last().header("Cookie"));
    // The request count is taken before an empty color lookup, and stays unchanged after it: an
    // empty list is answered locally without contacting the stub.
    int sent = stub.requests().size();
    assertEquals(Collections.emptyList(), this.<List<BeaconPublicInfo>>ok(c -> cloud.getBeaconsColor(Collections.emptyList(), c)));
    assertEquals(sent, stub.requests().size());
    List<BeaconPublicInfo> colors = ok(c -> cloud.getBeaconsColor(Arrays.asList("d0d3fa86ca76", "c1a2b3c4d5e6"), c));
    assertEquals(MAC, colors.get(0).macAddress);
    assertEquals(Color.WHITE, colors.get(1).color);
    BeaconInfo secure = ok(c -> cloud.resolveSecureUuid(UUID.fromString("d0d3fa86-ca76-45ec-9bd9-6af4a1b2c3d4"), 1, 2, c));
    assertEquals(MAC, secure.macAddress);
    secure.macAddress = MacAddress.fromString("c1a2b3c4d5e6");
    // Checks the reply (minor 7) and, separately, the stub's stored record for the new MAC (major
    // 100), so both the response mapping and the sent body are covered.
    assertEquals(7, this.<BeaconInfo>ok(c -> cloud.updateBeacon(secure.macAddress, secure, c)).minor);
    assertEquals(100, state("beacons", "c1a2b3c4d5e6").get("major").getAsInt());
    assertTrue(this.<BeaconSecurity>ok(c -> cloud.setBeaconSecurity(MAC, true, c)).security);
    assertTrue(state("security", "d0d3fa86ca76").get("security").getAsBoolean());
    assertEquals(Long.valueOf(2419200), this.<BeaconExpectedLifetime>ok(c -> cloud.getBeaconBatteryLife(MAC, c)).basicPowerMode);
    ok((Cb<Void> c) -> cloud.claimBeacon(MAC, "a@b.c", c));
    ok((Cb<Void> c) -> cloud.claimBeacon(D2, "a@b.c", c));
    // A MAC and a DeviceId are both accepted; the stored owners map keys them by lowercase hex, in
    // call order.
    assertTrue(stored("owners").contains("\"d0d3fa86ca76\":\"a@b.c\",\"" + D2 + "\":\"a@b.c\""));
    assertEquals("9f8e7d6c5b4a3928", this.<BeaconAuthorization>ok(c -> cloud.getBeaconAuthorization(MAC, "12ab", c)).authorization);
    // The challenge travels as a JSON body with a single field.
    assertEquals("{\"challenge\":\"12ab\"}", last().body);
    assertEquals("5a6b7c8d", this.<ChallengeResponse>ok(c -> cloud.exchangeChallenges(D1, "77", c)).cloudChallenge);
    ok((Cb<Void> c) -> cloud.verifyChallengeResponse(D1, "a1b2c3d4", c));
    // confirmNewAuthKey takes no callback, so the test waits on the stub's stored state instead of
    // on a Cb.
    cloud.confirmNewAuthKey(MAC);
    await(() -> stored("confirmed_keys").contains("d0d3fa86ca76"));
    assertEquals("A3.2.0", this.<List<Firmware>>ok(c -> cloud.getFirmwareV1(MAC, c)).get(0).software);
    assertEquals("4.14.0", this.<DeviceFirmware>ok(c -> cloud.getFirmwareV2(D1, c)).software);
  }

  @Test public void nearables() throws Exception {
    NearableInfo sticker = this.<List<NearableInfo>>ok(cloud::getNearables).get(0);
    DeviceId id = DeviceId.fromString(sticker.identifier);
    NearableInfo change = new NearableInfo();
    change.color = Color.RED;
    assertEquals(NearableType.SHOE, this.<NearableInfo>ok(c -> cloud.syncNearable(id, change, c)).type);
    // The PATCH body holds only color, the one field set on change.
    assertEquals("PATCH {\"color\":\"red\"}", last().method + " " + last().body);
    assertEquals(Color.RED, this.<NearableInfo>ok(c -> cloud.fetchNearableDetails(sticker.identifier, c)).color);
    ok((Cb<NearableInfo> c) -> cloud.syncNearable(id, sticker, c));
  }

  @Test public void devices() throws Exception {
    int sent = stub.requests().size();
    // Three devices come back while the last request asked for page 2, so the client followed the
    // pages and merged them.
    assertEquals(3, this.<List<Device>>ok(cloud::getDevices).size());
    assertEquals("page=2", last().query);
    // page_size is set to 0 for one listing, which must return an empty list, and then set back to
    // 2 for later calls.
    stub.state().addProperty("page_size", 0);
    assertEquals(0, this.<List<Device>>ok(cloud::getDevices).size());
    stub.state().addProperty("page_size", 2);
    // The two listings together must have sent exactly twelve requests since sent was taken; any
    // change in how paging stops changes this count.
    assertEquals(sent + 12, stub.requests().size());
    // Results keep the order of the requested ids, so the second entry is LTE.
    assertEquals(LTE, this.<List<Device>>ok(c -> cloud.getDevicesWithIds(Arrays.asList(D1, LTE), c)).get(1).identifier);
    assertEquals(Arrays.asList(D1, D2), this.<List<DeviceId>>ok(cloud::getAllDeviceIdsThatNeedsUpdate));
    Device device = ok(c -> cloud.getDeviceSettings(D2, c));
    device.shadow.name = "hall";
    assertEquals("hall", this.<Device>ok(c -> cloud.synchronizeDeviceSettings(device, c)).shadow.name);
    // The stored shadow holds only the name the test set.
    assertEquals("{\"name\":\"hall\"}", state("devices", D2.toHexString()).get("shadow").toString());
    assertEquals("tracker", this.<DeviceV3>ok(c -> cloud.getLteBeaconSettings(LTE, c)).iotApp.appName);
    assertEquals("dev@example.com", this.<DeviceOwner>ok(c -> cloud.getDeviceOwner(D1, c)).data.email);
    ok((Cb<Void> c) -> cloud.sendEvents(D1, Arrays.asList(new FirmwareErrorReport("crash", "a1", "b2")), c));
    // FirmwareErrorReport's fields are stored under snake_case keys, with content first.
    assertTrue(stored("reports").contains("{\"content\":\"crash\",\"app_commit_hash\":\"a1\""));
  }

  @Test public void uploads() throws Exception {
    Telemetry telemetry = new Telemetry();
    // A 4-byte id is accepted, since DeviceId takes any non-empty even-length hex.
    telemetry.identifier = DeviceId.fromString("cafe0001");
    // updateTelemetry has no callback, so completion is detected by polling the stored telemetry.
    cloud.updateTelemetry(Arrays.asList(telemetry));
    await(() -> stored("telemetry").contains("{\"identifier\":\"cafe0001\""));
    Event event = new Event();
    event.eventType = EventType.EXIT;
    event.region = "hall-7";
    ok((Cb<Void> c) -> cloud.postAnalyticsEvents(Arrays.asList(event), c));
    assertTrue(stored("analytics").contains("{\"event\":\"exit\",\"region\":\"hall-7\""));
  }

  @Test public void mesh() throws Exception {
    assertEquals(MeshType.STANDARD, this.<List<MeshInfo>>ok(cloud::fetchAllMeshNetworks).get(0).meshType);
    assertEquals(Arrays.asList(D1), this.<MeshInfo>ok(c -> cloud.fetchMeshNetworkWithId(12, c)).devices);
    // The stored mesh_type is the lowercase wire text of MeshType.CLUSTER.
    MeshInfo lab = ok(c -> cloud.createMeshNetwork(Arrays.asList(D2), "lab", null, MeshType.CLUSTER, c));
    String id = lab.meshIdentifier.toString();
    assertEquals("cluster", state("mesh", id).get("mesh_type").getAsString());
    assertEquals(Arrays.asList(D1), this.<MeshResponse>ok(c -> cloud.addDevicesToMesh(Arrays.asList(D1), lab.meshIdentifier, c)).successes);
    assertEquals(Arrays.asList(D2), this.<MeshResponse>ok(c -> cloud.removeDevicesFromMesh(Arrays.asList(D2), lab.meshIdentifier, c)).successes);
    // After adding D1 and removing D2, the stored device list holds D1 alone.
    assertEquals("[\"" + D1 + "\"]", state("mesh", id).get("devices").toString());
    assertEquals("lab", this.<MeshInfo>ok(c -> cloud.deleteMeshNetwork(id, c)).name);
    assertFalse(stored("mesh").contains("lab"));
    MeshKey key = ok(c -> cloud.encryptMeshKey(D1, "k1", c));
    assertEquals("k1", key.key);
    assertEquals(32, key.encryptedKey.length());
    ok((Cb<Void> c) -> cloud.createStartUwbRangingCommandForMesh(12, c));
    ok((Cb<Void> c) -> cloud.createPrepareNearablesScanReportCommandForMesh(12, c));
    // Both commands are stored under mesh 12 in the order they were created.
    assertTrue(stored("mesh_commands").contains("\"12\":[\"START_UWB_RANGING\",\"PREPARE_NEARABLES_SCAN_REPORT\"]"));
    ok((Cb<Void> c) -> cloud.enableAssetTrackingForNetworkIdentifier(12, c));
    assertEquals("{\"pending_settings\":{\"advertisers\":{\"mesh\":[{\"index\":1,\"nearables_scan_enabled\":true}]}}}",
        state("mesh_settings", "12").toString());
  }

  @Test public void errorMessageAndStatusReachFailure() throws Exception {
    // A 2-byte id the stub does not know; the stub's 404 status and its message text must both
    // reach the EstimoteCloudException.
    EstimoteCloudException e = call((Cb<Device> c) -> cloud.getDeviceSettings(DeviceId.fromString("0bad"), c)).error;
    assertEquals(404, e.errorCode);
    assertEquals("Nothing in devices with id 0bad", e.getMessage());
    e = call((Cb<User> c) -> cloud.login("dev@example.com", "bad", c)).error;
    assertEquals(401, e.errorCode);
    assertEquals("Wrong username or password", e.getMessage());
  }

  /**
   * Needs neither the stub nor the network: only the common Gson adapter's enum mapping is
   * checked. Event text must match exactly ("Far" becomes UNKNOWN), while mesh text ignores case
   * ("Standard" becomes STANDARD); unknown text maps to UNKNOWN in both.
   */
  @Test public void eventAndMeshTypesUseWireText() {
    Gson gson = InternalEstimoteCloud.createCommonGsonAdapter();
    assertEquals("[\"enter\",\"cluster\"]", gson.toJson(Arrays.asList(EventType.ENTER, MeshType.CLUSTER)));
    assertEquals(EventType.FAR, gson.fromJson("\"far\"", EventType.class));
    assertEquals(EventType.UNKNOWN, gson.fromJson("\"Far\"", EventType.class));
    assertEquals(MeshType.STANDARD, gson.fromJson("\"Standard\"", MeshType.class));
    assertEquals(MeshType.UNKNOWN, gson.fromJson("\"ring\"", MeshType.class));
  }
}
