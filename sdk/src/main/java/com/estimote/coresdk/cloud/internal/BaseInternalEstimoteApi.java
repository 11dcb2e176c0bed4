/*
 * Declares the cloud REST calls as a Retrofit 1.x interface: each method's annotations give the
 * HTTP verb, the path and any fixed headers, @Path and @Query values fill in the URL, and @Body
 * arguments are serialized by the converter of the adapter that implements it. Every call is
 * asynchronous: it returns void and delivers either the parsed result or a failure through its
 * Callback. The /v1 paths cover beacons, stickers, firmware, authorization handshakes, telemetry
 * and analytics, and the /v2 paths cover devices and mesh networks. The nested DeleteWithBody
 * annotation lets one DELETE call carry a request body.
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
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.DELETE;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Field;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.FormUrlEncoded;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.GET;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Headers;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.PATCH;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.POST;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.PUT;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Path;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Query;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.RestMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * Implemented at runtime by RestAdapter.create; the adapter's request interceptor adds the auth
 * headers, so no method here takes credentials apart from login.
 */
public interface BaseInternalEstimoteApi {

    @POST("/v1/login")
    @FormUrlEncoded
    void login(@Field("username") String email, @Field("password") String password, Callback<User> callback);

    /**
     * Returns the caller's beacons as a list, so an empty account gives an empty list rather than
     * an error.
     */
    @GET("/v1/beacons")
    void getBeacons(Callback<List<BeaconInfo>> callback);

    @GET("/v1/stickers")
    void getNearables(Callback<List<NearableInfo>> callback);

    /**
     * The identifier fills the path, nearableInfo becomes the JSON body, and the callback receives
     * the record the server returns.
     */
    @PATCH("/v1/stickers/{identifier}")
    @Headers("Content-type: application/json; charset=utf-8")
    void syncNearable(@Path("identifier") String identifier, @Body NearableInfo nearableInfo,
                      Callback<NearableInfo> callback);

    /**
     * The MAC string is placed into {MAC} and beaconInfo is sent whole as the JSON body of the
     * PUT.
     */
    @PUT("/v1/beacons/{MAC}")
    @Headers("Content-type: application/json; charset=utf-8")
    void updateBeacon(@Path("MAC") String macAddress, @Body BeaconInfo beaconInfo, Callback<BeaconInfo> callback);

    /**
     * The User object is serialized as the body; Callback<Void> means only success or failure is
     * reported.
     */
    @POST("/v1/reset_password")
    @Headers("Content-type: application/json; charset=utf-8")
    void remindPassword(@Body User user, Callback<Void> callback);

    @GET("/v1/beacons/{MAC}/estimated_lifetime")
    void getBeaconEstimatedLifetime(@Path("MAC") String macAddress, Callback<BeaconExpectedLifetime> callback);

    /* color information about beacons */
    @GET("/v1/beacons/public_info?fields=color")
    void getBeaconsColor(@Query("ids") String macAddresses, Callback<List<BeaconPublicInfo>> callback);

    /* Fetches firmware info based on device mac address. */
    @GET("/v1/firmwares")
    void getFirmwareV1(@Query("mac") String macAddress, Callback<List<Firmware>> callback);

    /* use this to get the latest firmware for a device */
    @GET("/v1/devices/{MAC}/newest_firmware")
    void getFirmwareV2(@Path("MAC") String deviceId, Callback<DeviceFirmware> callback);

    /**
     * The body is a raw JsonObject, so the caller decides which fields are sent.
     */
    @POST("/v1/beacons/{MAC}/authorize")
    @Headers("Content-type: application/json; charset=utf-8")
    void getBeaconAuthorization(@Path("MAC") String macAddress, @Body JsonObject json, Callback<BeaconAuthorization> callback);

    @POST("/v1/devices/{MAC}/auth/exchange_challenges")
    @Headers("Content-type: application/json; charset=utf-8")
    void exchangeChallenges(@Path("MAC") String deviceId, @Body JsonObject json, Callback<ChallengeResponse> callback);

    /**
     * Callback<Void>: a 2xx status counts as a passed check and any error status arrives as a
     * failure.
     */
    @POST("/v1/devices/{MAC}/auth/verify_challenge_response")
    @Headers("Content-type: application/json; charset=utf-8")
    void verifyChallengeResponse(@Path("MAC") String deviceId, @Body JsonObject json, Callback<Void> callback);

    @POST("/v1/beacons/{MAC}/confirm_new_key")
    @Headers("Content-type: application/json; charset=utf-8")
    void confirmNewAuthKey(@Path("MAC") String macAddress, Callback<Object> callback);

    /**
     * The security settings travel as a caller-built JsonObject; the parsed BeaconSecurity comes
     * back.
     */
    @POST("/v1/beacons/{MAC}/security")
    @Headers("Content-type: application/json; charset=utf-8")
    void setBeaconSecurity(@Path("MAC") String macAddress, @Body JsonObject json, Callback<BeaconSecurity> callback);

    /**
     * Despite its name, the email parameter is a whole JsonObject sent as the body.
     */
    @POST("/v1/beacons/{MAC}/claim")
    @Headers("Content-type: application/json; charset=utf-8")
    void claimBeacon(@Path("MAC") String macAddress, @Body JsonObject email, Callback<Void> callback);

    @GET("/v1/stickers/{identifier}")
    void getNearableDetails(@Path("identifier") String identifier, Callback<NearableInfo> callback);

    /**
     * The identifier fills the path and errors is sent unchanged as the JSON body.
     */
    @POST("/v1/devices/{identifier}/reports")
    void storeErrorReports(@Path("identifier") String deviceId, @Body JsonElement errors, Callback<Void> callback);

    /**
     * The whole telemetry array travels in a single request.
     */
    @POST("/v1/telemetry")
    @Headers("Content-type: application/json; charset=utf-8")
    void updateTelemetry(@Body JsonElement telemetryArray, Callback<Void> callback);

    /**
     * Upload a batch of analytics events.
     * @param analytics - array of analytics events
     */
    @POST("/v1/analytics/track")
    @Headers("Content-type: application/json; charset=utf-8")
    void postAnalyticsEvents(@Body JsonElement analytics, Callback<Void> callback);

    /**
     * Same identifier idea as the /v1 calls, but the result is the /v2 Device model.
     */
    @GET("/v2/devices/{identifier}")
    void getDeviceSettings(@Path("identifier") String deviceId, Callback<Device> callback);

    /**
     * Has the same path as getOwnedDevicesWithIds; leaving out the ids query returns every owned
     * device.
     */
    @GET("/v2/devices")
    void getOwnedDevices(Callback<List<Device>> callback);

    /**
     * The ids string is placed verbatim into the ids query parameter, so the caller formats the
     * list.
     */
    @GET("/v2/devices")
    void getOwnedDevicesWithIds(@Query("ids") String deviceIds, Callback<List<Device>> callback);

    @GET("/v2/devices/updates")
    void getDevicesToUpdate(Callback<List<DeviceToUpdate>> callback);

    @GET("/v2/mesh")
    void meshNetworks(Callback<List<MeshInfo>> callback);

    /**
     * The Integer is turned into its decimal text in the path, e.g. 12 gives /v2/mesh/12.
     */
    @GET("/v2/mesh/{identifier}")
    void meshNetworkDetail(@Path("identifier") Integer identifier, Callback<MeshInfo> callback);

    /**
     * Unlike the /v1 update calls, this one POSTs a raw JsonElement body.
     */
    @POST("/v2/devices/{identifier}")
    void synchronizeDeviceSettings(@Path("identifier") String deviceId, @Body JsonElement body, Callback<Device> callback);

    /**
     * Sends settings for several devices in one body.
     */
    @POST("/v2/devices")
    void synchronizeMultipleDevicesSettings(@Body JsonElement body, Callback<Device> callback);

    @POST("/v2/mesh")
    void createNewMeshNetwork(@Body JsonElement body, Callback<MeshInfo> callback);

    /**
     * The body comes before the path parameter in the signature; Retrofit binds by annotation, not
     * by position.
     */
    @POST("/v2/mesh/encryption/{identifier}")
    void encryptMeshKey(@Body JsonElement body, @Path("identifier") String meshId, Callback<MeshKey> callback);

    /**
     * Pairs with removeDevicesFromMesh: the same path takes POST to add devices and DELETE with a
     * body to remove them.
     */
    @POST("/v2/mesh/{id}/devices")
    void addDevicesToMesh(@Body JsonElement body, @Path("id") Integer identifier, Callback<MeshResponse> callback);

    /**
     * Takes the mesh id as a String here, while meshNetworkDetail takes an Integer; both produce
     * the same path text.
     */
    @DELETE("/v2/mesh/{identifier}")
    void deleteMeshNetwork(@Path("identifier") String identifier, Callback<MeshInfo> callback);

    @DeleteWithBody("/v2/mesh/{id}/devices")
    void removeDevicesFromMesh(@Body JsonElement body, @Path("id") Integer identifier, Callback<MeshResponse> callback);

    /**
     * DELETE request method that carries a request body.
     */
    @RestMethod(value = "DELETE", hasBody = true)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD})
    @Documented
    public @interface DeleteWithBody {
        // Holds the relative path, read the same way as the value of @GET or @POST.
        String value();
    }
}
