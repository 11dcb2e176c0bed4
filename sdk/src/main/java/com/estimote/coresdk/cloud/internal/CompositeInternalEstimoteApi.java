/*
 * Joins two separately built API objects behind the single InternalEstimoteApi type that callers
 * hold. Both references are final and set once in the constructor, so the class keeps no other
 * state and needs no call order. Each method passes its arguments and the caller's callback
 * straight to one delegate. Results and errors therefore reach the caller exactly as that delegate
 * reports them, since nothing is retried, cached or converted here.
 */
package com.estimote.coresdk.cloud.internal;

import com.estimote.coresdk.cloud.model.BeaconAuthorization;
import com.estimote.coresdk.cloud.model.BeaconExpectedLifetime;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BeaconPublicInfo;
import com.estimote.coresdk.cloud.model.BeaconSecurity;
import com.estimote.coresdk.cloud.model.ChallengeResponse;
import com.estimote.coresdk.cloud.model.Device;
import com.estimote.coresdk.cloud.model.DeviceFirmware;
import com.estimote.coresdk.cloud.model.DeviceToUpdate;
import com.estimote.coresdk.cloud.model.Firmware;
import com.estimote.coresdk.cloud.model.MeshInfo;
import com.estimote.coresdk.cloud.model.MeshKey;
import com.estimote.coresdk.cloud.model.MeshResponse;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.User;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonElement;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonObject;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Body;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Field;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Path;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Query;

import java.util.List;

/**
 * Sends resolveSecureUuid to its own resolver API, which may point at a different host. Every
 * other call is forwarded unchanged to the base API. This class is constructed directly, not
 * created by Retrofit, so the annotations on its parameters have no effect on requests.
 */
public class CompositeInternalEstimoteApi implements InternalEstimoteApi {

    /**
     * Serves every call except resolveSecureUuid. BaseInternalEstimoteApi declares no
     * resolveSecureUuid method, which is why a second API object is needed for that one call.
     */
    private final BaseInternalEstimoteApi internalEstimoteApi;

    /**
     * Kept apart from the base API so the factory can give the resolver a custom endpoint.
     */
    private final SecureUuidResolverApi secureUuidResolverApi;

    /**
     * Neither argument is checked for null. A null API fails only on the first call routed to it.
     */
    public CompositeInternalEstimoteApi(BaseInternalEstimoteApi internalEstimoteApi,
                                 SecureUuidResolverApi secureUuidResolverApi) {
        // Stored as given, so the same two delegates serve every call for the lifetime of this
        // instance.
        this.internalEstimoteApi = internalEstimoteApi;
        this.secureUuidResolverApi = secureUuidResolverApi;
    }

    /**
     * The data string and callback pass through untouched, so a failure from the resolver arrives
     * in this same callback, like errors from the base calls.
     */
    @Override
    public void resolveSecureUuid(@Path(value = "id", encode = false) String data, Callback<BeaconInfo> callback) {
        // This is the only method that does not use the base API.
        secureUuidResolverApi.resolveSecureUuid(data, callback);
    }

    @Override
    public void login(@Field("username") String email, @Field("password")String password, Callback<User> callback) {
        // Forwarded as is, so the password reaches the form-encoded login call unchanged.
        internalEstimoteApi.login(email, password, callback);
    }

    @Override
    public void getBeacons(Callback<List<BeaconInfo>> callback) {
        internalEstimoteApi.getBeacons(callback);
    }

    @Override
    public void getNearables(Callback<List<NearableInfo>> callback) {
        internalEstimoteApi.getNearables(callback);
    }

    @Override
    public void syncNearable(@Path("identifier") String identifier, @Body NearableInfo nearableInfo,
                             Callback<NearableInfo> callback) {
        // The base call sends this as a PATCH, so only the fields present in the serialized
        // NearableInfo are changed on the sticker.
        internalEstimoteApi.syncNearable(identifier, nearableInfo, callback);
    }

    @Override
    public void updateBeacon(@Path("MAC") String macAddress, @Body BeaconInfo beaconInfo,
                             Callback<BeaconInfo> callback) {
        // The base call uses PUT on /v1/beacons/{MAC}, with the MAC in the path and the BeaconInfo
        // as the JSON body.
        internalEstimoteApi.updateBeacon(macAddress, beaconInfo, callback);
    }

    @Override
    public void remindPassword(@Body User user, Callback<Void> callback) {
        // The callback is typed Void, so success carries no data and only the outcome matters to
        // the caller.
        internalEstimoteApi.remindPassword(user, callback);
    }

    @Override
    public void getBeaconEstimatedLifetime(@Path("MAC") String macAddress, Callback<BeaconExpectedLifetime> callback) {
        internalEstimoteApi.getBeaconEstimatedLifetime(macAddress, callback);
    }

    @Override
    public void getBeaconsColor(@Query("ids") String ids, Callback<List<BeaconPublicInfo>> callback) {
        // ids goes out as one string in the ids query, next to the fixed fields=color query.
        // Callers therefore combine several addresses into this single value themselves.
        internalEstimoteApi.getBeaconsColor(ids, callback);
    }

    @Override
    public void getFirmwareV1(@Query("mac") String macAddress, Callback<List<Firmware>> callback) {
        // The V1 call sends the MAC as a query value and gets a list of Firmware back. V2 below
        // puts the id in the path and returns one DeviceFirmware.
        internalEstimoteApi.getFirmwareV1(macAddress, callback);
    }

    @Override
    public void getFirmwareV2(@Path("MAC") String deviceId, Callback<DeviceFirmware> callback) {
        internalEstimoteApi.getFirmwareV2(deviceId, callback);
    }

    @Override
    public void getBeaconAuthorization(@Path("MAC") String macAddress, @Body JsonObject json, Callback<BeaconAuthorization> callback) {
        // The JsonObject body is built by the caller. Neither this class nor the base interface
        // checks its shape, so a malformed object reaches the server as is.
        internalEstimoteApi.getBeaconAuthorization(macAddress, json, callback);
    }

    @Override
    public void exchangeChallenges(@Path("MAC") String deviceId, @Body JsonObject json, Callback<ChallengeResponse> callback) {
        // The deviceId fills the MAC path segment of the challenge exchange call; the caller-built
        // JSON body is forwarded unchanged.
        internalEstimoteApi.exchangeChallenges(deviceId, json, callback);
    }

    @Override
    public void verifyChallengeResponse(@Path("MAC") String deviceId, @Body JsonObject json, Callback<Void> callback) {
        // A Void callback again: only success or failure of the verification is reported.
        internalEstimoteApi.verifyChallengeResponse(deviceId, json, callback);
    }

    /**
     * No body is forwarded, matching the base call.
     */
    @Override
    public void confirmNewAuthKey(@Path("MAC") String macAddress, Callback<Object> callback) {
        internalEstimoteApi.confirmNewAuthKey(macAddress, callback);
    }

    @Override
    public void setBeaconSecurity(@Path("MAC") String macAddress, @Body JsonObject json, Callback<BeaconSecurity> callback) {
        internalEstimoteApi.setBeaconSecurity(macAddress, json, callback);
    }

    @Override
    public void claimBeacon(@Path("MAC") String macAddress, @Body JsonObject email, Callback<Void> callback) {
        // The email arrives already wrapped in a JsonObject, matching the base call's body type.
        internalEstimoteApi.claimBeacon(macAddress, email, callback);
    }

    @Override
    public void getNearableDetails(@Path("identifier") String identifier, Callback<NearableInfo> callback) {
        internalEstimoteApi.getNearableDetails(identifier, callback);
    }

    @Override
    public void storeErrorReports(@Path("identifier") String deviceId, @Body JsonElement errors, Callback<Void> callback) {
        internalEstimoteApi.storeErrorReports(deviceId, errors, callback);
    }

    @Override
    public void updateTelemetry(@Body JsonElement telemetryArray, Callback<Void> callback) {
        // JsonElement lets the caller send an array or an object; the base call only adds the JSON
        // content type.
        internalEstimoteApi.updateTelemetry(telemetryArray, callback);
    }

    @Override
    public void postAnalyticsEvents(@Body JsonElement analytics, Callback<Void> callback) {
        // Same JsonElement pass-through as updateTelemetry, but sent to the analytics track path.
        internalEstimoteApi.postAnalyticsEvents(analytics, callback);
    }

    @Override
    public void getDeviceSettings(@Path("identifier") String deviceId, Callback<Device> callback) {
        // Reads from /v2/devices/{identifier}. synchronizeDeviceSettings below POSTs to the same
        // path and also returns a Device.
        internalEstimoteApi.getDeviceSettings(deviceId, callback);
    }

    @Override
    public void getOwnedDevices(Callback<List<Device>> callback) {
        internalEstimoteApi.getOwnedDevices(callback);
    }

    @Override
    public void getOwnedDevicesWithIds(@Query("ids") String deviceIds, Callback<List<Device>> callback) {
        // Same /v2/devices path as getOwnedDevices; the ids string is added as a query to narrow
        // the list.
        internalEstimoteApi.getOwnedDevicesWithIds(deviceIds, callback);
    }

    @Override
    public void getDevicesToUpdate(Callback<List<DeviceToUpdate>> callback) {
        internalEstimoteApi.getDevicesToUpdate(callback);
    }

    @Override
    public void meshNetworks(Callback<List<MeshInfo>> callback) {
        internalEstimoteApi.meshNetworks(callback);
    }

    /**
     * Integer id, matching the base interface. deleteMeshNetwork below takes a String.
     */
    @Override
    public void meshNetworkDetail(@Path("identifier") Integer identifier, Callback<MeshInfo> callback) {
        internalEstimoteApi.meshNetworkDetail(identifier, callback);
    }

    @Override
    public void synchronizeDeviceSettings(@Path("identifier") String deviceId, @Body JsonElement body, Callback<Device> callback) {
        internalEstimoteApi.synchronizeDeviceSettings(deviceId, body, callback);
    }

    @Override
    public void synchronizeMultipleDevicesSettings(@Body JsonElement body, Callback<Device> callback) {
        internalEstimoteApi.synchronizeMultipleDevicesSettings(body, callback);
    }

    @Override
    public void createNewMeshNetwork(@Body JsonElement body, Callback<MeshInfo> callback) {
        // The caller builds the whole mesh definition as JSON, and the created network comes back
        // as a MeshInfo.
        internalEstimoteApi.createNewMeshNetwork(body, callback);
    }

    /**
     * The body-first order mirrors the base interface, so the arguments are passed straight
     * through.
     */
    @Override
    public void encryptMeshKey(@Body JsonElement body, @Path("identifier") String meshId, Callback<MeshKey> callback) {
        internalEstimoteApi.encryptMeshKey(body, meshId, callback);
    }

    @Override
    public void addDevicesToMesh(@Body JsonElement body, @Path("id") Integer identifier, Callback<MeshResponse> callback) {
        // Body first, then the Integer mesh id for the {id} path segment, as in the base
        // declaration.
        internalEstimoteApi.addDevicesToMesh(body, identifier, callback);
    }

    @Override
    public void deleteMeshNetwork(@Path("identifier") String identifier, Callback<MeshInfo> callback) {
        // This mesh id is a String, unlike the Integer taken by meshNetworkDetail and the device
        // add and remove calls.
        internalEstimoteApi.deleteMeshNetwork(identifier, callback);
    }

    @Override
    public void removeDevicesFromMesh(@Body JsonElement body, @Path("id") Integer identifier, Callback<MeshResponse> callback) {
        // Same path as addDevicesToMesh, but the base call is marked DeleteWithBody, so this
        // DELETE request can carry the JSON body.
        internalEstimoteApi.removeDevicesFromMesh(body, identifier, callback);
    }
}
