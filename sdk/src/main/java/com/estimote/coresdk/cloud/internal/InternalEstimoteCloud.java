/*
 * Wraps a remote cloud REST API behind callback-based methods for beacons, nearables, devices,
 * firmware, mesh networks and telemetry. The constructor builds two Retrofit interfaces over one
 * endpoint that share one Gson, one user agent and one request interceptor. The second interface
 * runs its HTTP requests on its own five-thread pool and serves only the beacon color lookup. Most
 * public methods turn their arguments into hex path strings or small JSON bodies, call the
 * interface and adapt the reply through wrap. Login state lives in shared preferences: login
 * stores the cookie and user, and the interceptor reads the cookie on every request. Server errors
 * that carry a "message" field become EstimoteCloudException in the error handler, and wrap
 * unpacks them again.
 */
package com.estimote.coresdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.cloud.model.BeaconExpectedLifetime;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconPublicInfo;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.BroadcastingPower;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.ConditionalBroadcasting;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.DeviceOwner;
import com.estimote.coresdk.cloud.model.DeviceToUpdate;
import com.estimote.coresdk.cloud.model.DeviceV3;
import com.estimote.coresdk.cloud.model.DevicesList;
import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.cloud.model.FirmwareErrorReport;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshKey;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.cloud.model.MeshType;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableMode;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.NfcRecordType;
import com.estimote.coresdk.cloud.model.Telemetry;
import com.estimote.coresdk.cloud.model.User;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.Gson;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.GsonBuilder;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonObject;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonPrimitive;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.reflect.TypeToken;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.ByteString;
import com.estimote.coresdk.repackaged.okio_v1_3_0.okio.Okio;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.ErrorHandler;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RequestInterceptor;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RestAdapter;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RetrofitError;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.client.Header;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.client.Response;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.converter.GsonConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import static com.estimote.coresdk.common.internal.utils.Preconditions.checkNotNull;

public class InternalEstimoteCloud {

  /**
   * Preference keys for the raw Set-Cookie value and the user JSON. The presence of the cookie key
   * alone decides isLoggedIn and which auth header the interceptor sends.
   */
  private static final String AUTH_COOKIE_PREF = "auth_cookie";
  private static final String AUTH_USER_PREF = "auth_user";

  public static final String ESTIMOTE_CLOUD_ENDPOINT = "https://cloud.estimote.com";

  /**
   * volatile is required for the double-checked locking in getInstance, so that another thread
   * never reads a reference to a partly constructed instance.
   */
  private static volatile InternalEstimoteCloud INSTANCE = null;

  private final Context context;
  private final InternalEstimoteApi api;
  /**
   * Same endpoint, converter, interceptor and error handler as api, but its adapter runs HTTP
   * requests on a separate fixed pool of five threads. Only getBeaconsColor uses it.
   */
  private final InternalEstimoteApi beaconColorApi;

  /**
   * Fails through checkNotNull unless EstimoteSDK was initialized with an application context. The
   * instance always uses the application context and the endpoint the coresdk.cloud.url system
   * property names, by default the fixed one. Later calls return the cached instance.
   */
  public static InternalEstimoteCloud getInstance() {
    checkNotNull(
        EstimoteSDK.getApplicationContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)"
    );
    // The outer check skips the lock once the instance exists. The inner check stops a second
    // thread that also saw null from building another instance.
    if (INSTANCE == null) {
      synchronized (InternalEstimoteCloud.class) {
        if (INSTANCE == null) {
          INSTANCE = new InternalEstimoteCloud(EstimoteSDK.getApplicationContext(),
              System.getProperty("coresdk.cloud.url", ESTIMOTE_CLOUD_ENDPOINT));
        }
      }
    }
    return INSTANCE;
  }

  /**
   * Both adapters get the same Gson, user agent and preferences, so they send identical headers
   * and parse types the same way.
   */
  protected InternalEstimoteCloud(Context context, String endpoint) {
    this.context = context;

    Gson gson = createCommonGsonAdapter();
    String userAgent = ApiUtils.userAgent(context);
    SharedPreferences prefs = ApiUtils.getSharedPreferences(context);
    api = buildRestAdapter(endpoint, gson, userAgent, prefs).create(InternalEstimoteApi.class);
    beaconColorApi = buildBeaconColorsRestAdapter(endpoint, gson, userAgent, prefs).create(InternalEstimoteApi.class);
  }

  public void login(String email, String password, final CloudCallback<User> callback) {
    api.login(email, password, new Callback<User>() {
      @Override
      public void success(User user, Response response) {
        // Each Set-Cookie header overwrites the stored value in turn, so when there are several,
        // the last one is kept. The interceptor then sends it as Cookie on every later request.
        for (Header h : response.getHeaders()) {
          if ("Set-Cookie".equalsIgnoreCase(h.getName())) {
            ApiUtils.getSharedPreferences(context)
                    .edit()
                    .putString(AUTH_COOKIE_PREF, h.getValue())
                    .commit();
          }
        }
        // FIXME: have a way to update only changed user info
        ApiUtils.getSharedPreferences(context).edit().putString(AUTH_USER_PREF, new Gson().toJson(user)).commit();
        // The caller hears of success only after both synchronous commits, so isLoggedIn and
        // currentlyLoggedInUser already reflect the login inside the callback.
        callback.success(user);
      }

      @Override
      public void failure(RetrofitError error) {
        // Unlike wrap, this path always wraps the RetrofitError itself. A server message parsed by
        // the error handler stays reachable only as its cause.
        callback.failure(new EstimoteCloudException(error));
      }
    });
  }

  public void getBeacons(CloudCallback<List<BeaconInfo>> callback) {
    api.getBeacons(wrap(callback));
  }

  /**
   * A mutable holder, because the anonymous callback cannot reassign a captured local. The page
   * number lives in a field of a final object instead.
   */
  private static class PageWrapper {
    int page = 1;
  }

  public void getDevices(final CloudCallback<List<Device>> callback) {
    final List<Device> allDevices = new ArrayList<>();
    final PageWrapper page = new PageWrapper();

    CloudCallback<DevicesList> cb = new CloudCallback<DevicesList>() {
      @Override
      public void success(DevicesList devicesList) {

        allDevices.addAll(devicesList.devices);
        // Asks for another page while the server's total exceeds what has been collected, up to
        // page 10. Example with 100 devices per page and totalCount 250: after page 1 there are
        // 100, after page 2 there are 200, after page 3 there are 250, and the list is delivered.
        if (devicesList.meta.totalCount > allDevices.size() && page.page < 10) {
          page.page++;
          // The same callback is passed again, so each page re-enters success. A failure on any
          // page ends the whole fetch and delivers no partial list.
          api.getAllOwnedDevices(page.page, wrap(this));
        } else {
          callback.success(allDevices);
        }
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        callback.failure(serverException);
      }
    };
    api.getAllOwnedDevices(1, wrap(cb));
  }

  public void getDevicesWithIds(List<DeviceId> ids, CloudCallback<List<Device>> callback) {

    // Puts each ID's hex string followed by a comma into one query value, so two IDs give
    // "<hex1>,<hex2>,".
    StringBuilder sb = new StringBuilder();
    for (DeviceId deviceId : ids) {
      sb.append(deviceId.toHexString());
      sb.append(",");
    }
    api.getOwnedDevicesWithIds(sb.toString(), wrap(callback));
  }

  public void getNearables(CloudCallback<List<NearableInfo>> callback) {
    api.getNearables(wrap(callback));
  }

  public void syncNearable(DeviceId nearableId, NearableInfo nearable, CloudCallback<NearableInfo> callback) {
    api.syncNearable(nearableId.toHexString(), nearable, wrap(callback));
  }

  public void updateBeacon(MacAddress macAddress, BeaconInfo beaconInfo, CloudCallback<BeaconInfo> callback) {
    // Both checks run before any request is made, so a null argument fails on the caller's thread
    // instead of reaching the network layer.
    checkNotNull(macAddress, "MAC address cannot be null");
    checkNotNull(beaconInfo, "beaconInfo cannot be null");

    api.updateBeacon(macAddress.toHexString(), beaconInfo, wrap(callback));
  }

  public void setBeaconSecurity(MacAddress macAddress, boolean secure, CloudCallback<BeaconSecurity> callback) {
    // The request body is {"security": true} or {"security": false}.
    JsonObject root = new JsonObject();
    root.add("security", new JsonPrimitive(secure));

    api.setBeaconSecurity(macAddress.toHexString(), root, wrap(callback));
  }

  public void logout() {
    // Removing the cookie key makes isLoggedIn false. On the next request the interceptor falls
    // back to Basic auth when an app ID is set.
    ApiUtils.getSharedPreferences(context).edit().remove(AUTH_COOKIE_PREF).commit();
  }

  public boolean isLoggedIn() {
    return isLoggedIn(context);
  }

  /**
   * Static so that isLoggedInOrUsingAuthToken can check login state from the SDK's context without
   * creating an instance.
   */
  public static boolean isLoggedIn(Context context) {
    return ApiUtils.getSharedPreferences(context).contains(AUTH_COOKIE_PREF);
  }

  public User currentlyLoggedInUser() {
    String userJson = ApiUtils.getSharedPreferences(context).getString(AUTH_USER_PREF, null);
    // With nothing stored, userJson is null and Gson returns null, so callers get null rather than
    // an exception when nobody has logged in.
    return new Gson().fromJson(userJson, User.class);
  }

  /**
   * True if a cookie is stored, or if a non-empty app ID lets the interceptor send Basic auth. The
   * context null check runs first because isLoggedIn reads preferences through it.
   */
  public static boolean isLoggedInOrUsingAuthToken() {
    return (EstimoteSDK.getApplicationContext() != null &&
            isLoggedIn(EstimoteSDK.getApplicationContext())) || !TextUtils.isEmpty(EstimoteSDK.getAppId());
  }

  public void remindPassword(User user, CloudCallback<Void> callback) {
    api.remindPassword(user, wrap(callback));
  }

  public void getBeaconBatteryLife(MacAddress macAddress, CloudCallback<BeaconExpectedLifetime> callback) {
    api.getBeaconEstimatedLifetime(macAddress.toHexString(), wrap(callback));
  }

  public void getBeaconsColor(Collection<String> macAddresses, CloudCallback<List<BeaconPublicInfo>> callback) {
    // An empty collection is answered at once with an empty list, and no request is made.
    if (macAddresses.isEmpty()) {
      callback.success(Collections.<BeaconPublicInfo>emptyList());
    } else {
      StringBuilder commaSeparated = new StringBuilder();
      for (String mac : macAddresses) {
        commaSeparated.append(mac).append(",");
      }

      if (commaSeparated.length() != 0) {
        // Drops the trailing comma, so ["AA", "BB"] becomes "AA,BB," and then "AA,BB".
        commaSeparated.deleteCharAt(commaSeparated.length() - 1);
        beaconColorApi.getBeaconsColor(commaSeparated.toString(), wrap(callback));
      }
    }
  }

  public void getFirmwareV2(DeviceId deviceId, CloudCallback<DeviceFirmware> callback) {
    api.getFirmwareV2(deviceId.toHexString(), wrap(callback));
  }

  public void getFirmwareV1(MacAddress macAddress, CloudCallback<List<Firmware>> callback) {
    api.getFirmwareV1(macAddress.toHexString(), wrap(callback));
  }

  public void fetchNearableDetails(String identifier, CloudCallback<NearableInfo> callback) {
    api.getNearableDetails(identifier, wrap(callback));
  }

  /**
   * This overload and the next send the same {"email": ...} body. They differ only in whether a
   * MAC address or a device ID supplies the hex path segment.
   */
  public void claimBeacon(MacAddress macAddress, String email, CloudCallback<Void> callback) {
    JsonObject root = new JsonObject();
    root.add("email", new JsonPrimitive(email));

    api.claimBeacon(macAddress.toHexString(), root, wrap(callback));
  }

  public void claimBeacon(DeviceId deviceId, String email, CloudCallback<Void> callback) {
    JsonObject root = new JsonObject();
    root.add("email", new JsonPrimitive(email));

    api.claimBeacon(deviceId.toHexString(), root, wrap(callback));
  }

  public void getBeaconAuthorization(MacAddress macAddress, String challenge, CloudCallback<BeaconAuthorization> callback) {
    // The request body is {"challenge": <challenge>}, with the beacon's MAC in hex as the path
    // segment.
    JsonObject root = new JsonObject();
    root.add("challenge", new JsonPrimitive(challenge));

    api.getBeaconAuthorization(macAddress.toHexString(), root, wrap(callback));
  }

  public void exchangeChallenges(DeviceId deviceId, String beaconChallenge, CloudCallback<ChallengeResponse> callback) {
    // The beacon's challenge goes in a "beacon_challenge" field. The reply type is
    // ChallengeResponse.
    JsonObject root = new JsonObject();
    root.add("beacon_challenge", new JsonPrimitive(beaconChallenge));

    api.exchangeChallenges(deviceId.toHexString(), root, wrap(callback));
  }

  public void verifyChallengeResponse(DeviceId deviceId, String challengeResponse, CloudCallback<Void> callback) {
    // The response computed for the cloud's challenge goes in a "cloud_challenge_response" field.
    // Success carries no body.
    JsonObject root = new JsonObject();
    root.add("cloud_challenge_response", new JsonPrimitive(challengeResponse));

    api.verifyChallengeResponse(deviceId.toHexString(), root, wrap(callback));
  }

  public void confirmNewAuthKey(MacAddress macAddress) {
    // The caller is given no callback, so neither the result nor a failure of this request reaches
    // calling code.
    api.confirmNewAuthKey(macAddress.toHexString(), new Callback<Object>() {
      @Override
      public void success(Object o, Response response) {
        // FIXME: handle confirmed auth key
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        // FIXME: handle confirmation failed
      }
    });
  }

  public void synchronizeDeviceSettings(Device device, CloudCallback<Device> callback) {
    // Serialized with the common adapters so that typed fields use the registered converters.
    // device.identifier must be non-null, because it forms the path.
    Gson gson = createCommonGsonAdapter();
    api.synchronizeDeviceSettings(device.identifier.toHexString(), gson.toJsonTree(device), wrap(callback));
  }

  public void getDeviceSettings(DeviceId device, CloudCallback<Device> callback) {
    api.getDeviceSettings(device.toHexString(), wrap(callback));
  }

  public void getLteBeaconSettings(DeviceId device, CloudCallback<DeviceV3> callback) {
    api.getLteBeaconSettings(device.toHexString(), wrap(callback));
  }

  public void getDeviceOwner(DeviceId device, CloudCallback<DeviceOwner> callback) {
    api.getDeviceOwner(device.toHexString(), wrap(callback));
  }

  public void sendEvents(DeviceId deviceId, List<FirmwareErrorReport> eventEntities, CloudCallback<Void> cloudCallback) {
    Gson gson = createCommonGsonAdapter();
    api.storeErrorReports(deviceId.toHexString(), gson.toJsonTree(eventEntities), wrap(cloudCallback));
  }

  public void updateTelemetry(List<Telemetry> telemetryList) {
    Gson gson = createCommonGsonAdapter();

    // Fire-and-forget: success does nothing, and a failure is only passed to L.w with its message.
    // Callers never learn the outcome.
    api.updateTelemetry(gson.toJsonTree(telemetryList), wrap(new CloudCallback<Void>() {
      @Override
      public void success(Void aVoid) {

      }

      @Override
      public void failure(EstimoteCloudException e) {
        L.w("Unable to send telemetry data " + e.getMessage());
      }
    }));
  }

  public void postAnalyticsEvents(List<Event> events, CloudCallback<Void> cloudCallback) {
    Gson gson = createCommonGsonAdapter();
    api.postAnalyticsEvents(gson.toJsonTree(events), wrap(cloudCallback));
  }

  /**
   * This failure path does not go through wrap. The new EstimoteCloudException wraps the
   * RetrofitError, whose cause is the exception built by the error handler; its status is kept. On
   * success, only the identifiers of the listed devices are passed on.
   */
  public void getAllDeviceIdsThatNeedsUpdate(final CloudCallback<List<DeviceId>> callback) {
    api.getDevicesToUpdate(new Callback<List<DeviceToUpdate>>() {
      @Override
      public void success(List<DeviceToUpdate> devicesToUpdate, Response response) {
        // Presized to the reply's length. The result keeps the server's order and contains only
        // each entry's identifier.
        List<DeviceId> deviceIds = new ArrayList<>(devicesToUpdate.size());
        for (DeviceToUpdate device : devicesToUpdate) {
          deviceIds.add(device.identifier);
        }

        callback.success(deviceIds);
      }

      @Override
      public void failure(RetrofitError error) {
        callback.failure(new EstimoteCloudException(error));
      }
    });
  }

  public void createMeshNetwork(List<DeviceId> devices, String name, Device.Settings settingsToShare, MeshType meshType, CloudCallback<MeshInfo> callback) {
    Gson gson = createCommonGsonAdapter();

    // Only these four fields are filled. Gson without serializeNulls omits any other null fields
    // from the JSON body.
    MeshInfo mesh = new MeshInfo();
    mesh.devices = devices;
    mesh.name = name;
    mesh.meshType = meshType;
    mesh.settings = settingsToShare;

    api.createNewMeshNetwork(gson.toJsonTree(mesh), wrap(callback));
  }

  public void fetchAllMeshNetworks(CloudCallback<List<MeshInfo>> callback) {
    api.meshNetworks(wrap(callback));
  }

  public void fetchMeshNetworkWithId(final Integer id, CloudCallback<MeshInfo> callback) {
    api.meshNetworkDetail(id, wrap(callback));
  }

  public void deleteMeshNetwork(final String id, final CloudCallback<MeshInfo> cloudCallback) {
    api.deleteMeshNetwork(id, wrap(cloudCallback));
  }

  public void addDevicesToMesh(List<DeviceId> devicesToAdd, final Integer meshId, final CloudCallback<MeshResponse> cloudCallback) {
    checkNotNull(devicesToAdd, "Devices list must not be null.");
    Gson gson = createCommonGsonAdapter();

    MeshInfo meshInfo = new MeshInfo();
    // Only the device list is set, so the body carries the devices, and the mesh ID goes
    // separately as its own request argument. The same shape is used for removal below.
    meshInfo.devices = devicesToAdd;
    api.addDevicesToMesh(gson.toJsonTree(meshInfo), meshId, wrap(cloudCallback));
  }

  public void removeDevicesFromMesh(List<DeviceId> devicesToRemove, Integer meshId, final CloudCallback<MeshResponse> cloudCallback) {
    checkNotNull(devicesToRemove, "Devices list must not be null.");
    Gson gson = createCommonGsonAdapter();

    MeshInfo meshInfo = new MeshInfo();
    meshInfo.devices = devicesToRemove;
    api.removeDevicesFromMesh(gson.toJsonTree(meshInfo), meshId, wrap(cloudCallback));
  }

  public void encryptMeshKey(final DeviceId meshId, String key, final CloudCallback<MeshKey> cloudCallback) {
    Gson gson = createCommonGsonAdapter();

    // The key travels in the JSON body, and the device ID in hex forms the path.
    MeshKey meshKey = new MeshKey();
    meshKey.key = key;

    api.encryptMeshKey(gson.toJsonTree(meshKey), meshId.toHexString(), wrap(cloudCallback));
  }

  public void createStartUwbRangingCommandForMesh(Integer meshId, CloudCallback<Void> cloudCallback) {
    Gson gson = createCommonGsonAdapter();

    // Serializes to {"commands": ["START_UWB_RANGING"]}. The command endpoint is shared with the
    // nearables scan report command.
    MeshCommands meshCommands = new MeshCommands("START_UWB_RANGING");
    api.createMeshCommands(meshId, gson.toJsonTree(meshCommands), wrap(cloudCallback));
  }

  public void enableAssetTrackingForNetworkIdentifier(Integer meshId, CloudCallback<Void> cloudCallback) {

    Gson gson = createCommonGsonAdapter();
    // Builds settings that set the advertiser option nearables_scan_enabled to true under the
    // "mesh" group. The result is posted to the mesh settings endpoint.
    MeshSettings meshSettings = new MeshSettings.Builder()
        .withAdvertiserSetting("mesh", "nearables_scan_enabled", true)
        .build();

    api.createMeshSettings(meshId, gson.toJsonTree(meshSettings), wrap(cloudCallback));
  }

  public void createPrepareNearablesScanReportCommandForMesh(Integer meshId, CloudCallback<Void> cloudCallback) {

    Gson gson = createCommonGsonAdapter();
    MeshCommands meshCommands = new MeshCommands("PREPARE_NEARABLES_SCAN_REPORT");
    api.createMeshCommands(meshId, gson.toJsonTree(meshCommands), wrap(cloudCallback));
  }

  public void resolveSecureUuid(UUID uuid, int major, int minor, CloudCallback<BeaconInfo> callback) {

    StringBuilder sb = new StringBuilder(30);
    // The lookup key is the uppercase UUID, major and minor joined by colons. For example, major
    // 100 and minor 7 give "<UUID>:100:7". The capacity of 30 is only an initial size, and the
    // builder grows as needed.
    sb.append(uuid.toString().toUpperCase())
        .append(":")
        .append(major)
        .append(":")
        .append(minor);

    api.resolveSecureUuid(sb.toString(), wrap(callback));

  }

  private RestAdapter buildRestAdapter(String endpoint, Gson gson, final String userAgent, final SharedPreferences prefs) {
    // Uses Retrofit's default executors, unlike the color adapter, which runs its requests on its
    // own pool.
    return new RestAdapter.Builder()
        .setLogLevel(logLevel())
        .setConverter(new GsonConverter(gson))
        .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
        .setErrorHandler(createErrorHandler())
        .setEndpoint(endpoint)
        .build();
  }

  private RestAdapter buildBeaconColorsRestAdapter(String endpoint, Gson gson, final String userAgent, final SharedPreferences prefs) {

    return new RestAdapter.Builder()
        .setLogLevel(logLevel())
        .setExecutors(Executors.newFixedThreadPool(5), null)
        .setConverter(new GsonConverter(gson))
        .setRequestInterceptor(createCommonRequestInterceptor(userAgent, prefs))
        .setErrorHandler(createErrorHandler())
        .setEndpoint(endpoint)
        .build();
  }

  private ErrorHandler createErrorHandler() {
    return new ErrorHandler() {
      @Override
      public Throwable handleError(RetrofitError cause) {
        try {
          // Reads the whole error body as UTF-8. A missing response or body throws here, the catch
          // swallows it, and the original error is returned.
          String defaultErrorBody = Okio.buffer(Okio.source(cause.getResponse().getBody().in())).readUtf8();
          // The body must be a flat JSON object of strings. Non-JSON text or nested values make
          // Gson throw, and the untouched cause is returned.
          Type type = new TypeToken<Map<String, String>>(){}.getType();
          Map<String, String> errorMap = new Gson().fromJson(defaultErrorBody, type);

          // Stays 0 when there is no response. In practice an exception already happened above in
          // that case.
          int errorStatus = 0;
          if (cause.getResponse() != null) {
            errorStatus = cause.getResponse().getStatus();
          }
          // Only a "message" key produces the SDK exception. For example, a 404 with
          // {"message":"Not found"} gives status 404 with that text. Retrofit then hands it to
          // callbacks as the cause of a new RetrofitError, which is what wrap looks for.
          if (errorMap.containsKey("message")) {
            return new EstimoteCloudException(errorStatus, errorMap.get("message"));
          }
        } catch (Exception ignored) {}

        // Any other shape, such as valid JSON without "message", returns the original
        // RetrofitError unchanged.
        return cause;
      }
    };
  }

  public static Gson createCommonGsonAdapter() {
    // Builds a fresh Gson on each call. The registered adapters replace reflection for IDs,
    // addresses, dates, UUIDs and several enums, so request bodies and parsed replies use the same
    // representation.
    return new GsonBuilder()
        .registerTypeAdapter(MacAddress.class, new GsonTypeAdapters.MacAddressTypeAdapter())
        .registerTypeAdapter(DeviceId.class, new GsonTypeAdapters.DeviceIdTypeAdapter())
        .registerTypeAdapter(BroadcastingScheme.class, new GsonTypeAdapters.BroadcastingSchemeTypeAdapter())
        .registerTypeAdapter(Color.class, new GsonTypeAdapters.ColorTypeAdapter())
        .registerTypeAdapter(BroadcastingPower.class, new GsonTypeAdapters.BroadcastingPowerTypeAdapter())
        .registerTypeAdapter(ConditionalBroadcasting.class, new GsonTypeAdapters.ConditionalBroadcastingTypeAdapter())
        .registerTypeAdapter(NearableType.class, new GsonTypeAdapters.NearableCategoryTypeAdapter())
        .registerTypeAdapter(Date.class, new GsonTypeAdapters.DateTypeAdapter())
        .registerTypeAdapter(EventType.class, new GsonTypeAdapters.AnalyticsEventTypeAdapter())
        .registerTypeAdapter(UUID.class, new GsonTypeAdapters.UuidTypeAdapter())
        .registerTypeAdapter(NearableMode.class, new GsonTypeAdapters.NearableModeTypeAdapter())
        .registerTypeAdapter(NfcRecordType.class, new GsonTypeAdapters.RecordTypeAdapter())
        .registerTypeAdapter(MeshType.class, new GsonTypeAdapters.MeshTypeAdapter())
        .create();
  }

  public static RequestInterceptor createCommonRequestInterceptor(final String userAgent, final SharedPreferences prefs) {
    // Runs before every request and reads preferences each time, so login and logout take effect
    // on the next call without rebuilding the adapters.
    return new RequestInterceptor() {
      @Override
      public void intercept(RequestFacade request) {
        request.addHeader("Accept", "application/json");
        request.addHeader("User-Agent", userAgent);

        // A stored cookie takes precedence over app credentials. The "-" default is used only if
        // the key disappears between contains and getString.
        if (prefs.contains(AUTH_COOKIE_PREF)) {
          request.addHeader("Cookie", prefs.getString(AUTH_COOKIE_PREF, "-"));
        } else if (!TextUtils.isEmpty(EstimoteSDK.getAppId())) {
          String apiKeyToken = EstimoteSDK.getAppId() + ":" + EstimoteSDK.getAppToken();
          // Basic auth value: Base64 of the UTF-8 "appId:appToken". For example, app ID "id" and
          // token "tok" give "aWQ6dG9r".
          String toBase64 = ByteString.encodeUtf8(apiKeyToken).base64();

          request.addHeader("Authorization", "Basic " + toBase64);
        }
      }
    };
  }

  private static RestAdapter.LogLevel logLevel() {
    // Returns NONE, so neither adapter writes request or response logs.
    return RestAdapter.LogLevel.NONE;
  }

  /**
   * Adapts Retrofit's callback to CloudCallback and discards the raw Response. On failure it
   * prefers the exception the error handler built, so callers see the server's status and message.
   */
  public static <T> Callback<T> wrap(final CloudCallback<T> cloudCallback) {
    return new Callback<T>() {
      @Override
      public void success(T t, Response response) {
        cloudCallback.success(t);
      }

      @Override
      public void failure(RetrofitError error) {
        L.e(error.getMessage());
        // Get the exception we passed to the errorHandler()
        if (error.getCause() instanceof EstimoteCloudException) {
          cloudCallback.failure((EstimoteCloudException) error.getCause());
        } else {
          // Used when the error handler returned the original error, for example with no response
          // body or no "message" field. The exception then wraps the RetrofitError itself.
          cloudCallback.failure(new EstimoteCloudException(error));
        }
      }
    };
  }

  /**
   * JSON body for mesh command requests. Arrays.asList gives a fixed-size list backed by the
   * varargs array.
   */
  static class MeshCommands {
    public final List<String> commands;

    public MeshCommands(String...commands) {
      this.commands = Arrays.asList(commands);
    }
  }
}
