/*
 * Declares the cloud REST calls as a Retrofit 1.9 interface, so a RestAdapter can generate an
 * implementation whose methods issue HTTP requests. Each method returns void and takes a Callback
 * as its last parameter, which makes Retrofit run the request asynchronously and hand either the
 * converted response or a failure to that callback. Placeholders in paths are filled from @Path
 * arguments, @Query arguments are appended to the URL, and @Body values are serialized by the
 * adapter's converter, so callers shape the JSON of JsonObject and JsonElement payloads directly.
 * The nested annotation adds a DELETE variant that may carry a body.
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
import com.estimote.coresdk.cloud.model.DeviceOwner;
import com.estimote.coresdk.cloud.model.DeviceToUpdate;
import com.estimote.coresdk.cloud.model.DeviceV3;
import com.estimote.coresdk.cloud.model.DevicesList;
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

public interface InternalEstimoteApi {

  @POST("/v1/login")
  @FormUrlEncoded
  void login(@Field("username") String usernameEmail, @Field("password") String password,
      Callback<User> callback);

  @GET("/v1/beacons")
  void getBeacons(Callback<List<BeaconInfo>> callback);

  @GET("/v1/stickers")
  void getNearables(Callback<List<NearableInfo>> callback);

  /**
   * Retrofit URL-encodes the identifier by default when it fills {identifier}, unlike the
   * unencoded path in resolveSecureUuid.
   */
  @PATCH("/v1/stickers/{identifier}")
  @Headers("Content-type: application/json; charset=utf-8")
  void syncNearable(@Path("identifier") String identifier, @Body NearableInfo nearableInfo,
      Callback<NearableInfo> callback);

  @PUT("/v1/beacons/{MAC}")
  @Headers("Content-type: application/json; charset=utf-8")
  void updateBeacon(@Path("MAC") String beaconMAC, @Body BeaconInfo beaconInfo,
      Callback<BeaconInfo> callback);

  @POST("/v1/reset_password") @Headers("Content-type: application/json; charset=utf-8")
  void remindPassword(@Body User user, Callback<Void> callback);

  @GET("/v1/beacons/{MAC}/estimated_lifetime")
  void getBeaconEstimatedLifetime(@Path("MAC") String beaconMacAddress,
      Callback<BeaconExpectedLifetime> callback);

  /**
   * The fixed fields=color query stays in the relative URL and the ids argument is appended after
   * it, so ids "a" gives /v1/beacons/public_info?fields=color&ids=a.
   */
  @GET("/v1/beacons/public_info?fields=color")
  @SuppressWarnings("unused") void getBeaconsColor(@Query("ids") String beaconIds,
      Callback<List<BeaconPublicInfo>> callback);

  @GET("/v1/firmwares") void getFirmwareV1(@Query("mac") String macAddress, Callback<List<Firmware>> callback);

  /**
   * The argument named deviceId fills the {MAC} segment, because Retrofit binds by the annotation
   * name and not by the Java parameter name.
   */
  @GET("/v1/devices/{MAC}/newest_firmware")
  void getFirmwareV2(@Path("MAC") String deviceId, Callback<DeviceFirmware> callback);

  @POST("/v1/beacons/{MAC}/authorize")
  @Headers("Content-type: application/json; charset=utf-8")
  void getBeaconAuthorization(@Path("MAC") String macAddress, @Body JsonObject associateDtoPayload,
      Callback<BeaconAuthorization> callback);

  @POST("/v1/devices/{MAC}/auth/exchange_challenges")
  @Headers("Content-type: application/json; charset=utf-8")
  void exchangeChallenges(@Path("MAC") String deviceId, @Body JsonObject challengePayload, Callback<ChallengeResponse> callback);

  /**
   * With Callback<Void>, only success or failure is reported and no response body is converted.
   */
  @POST("/v1/devices/{MAC}/auth/verify_challenge_response")
  @Headers("Content-type: application/json; charset=utf-8")
  void verifyChallengeResponse(@Path("MAC") String deviceId, @Body JsonObject responsePayload, Callback<Void> callback);

  @POST("/v1/beacons/{MAC}/confirm_new_key") @Headers("Content-type: application/json; charset=utf-8")
  void confirmNewAuthKey(@Path("MAC") String macAddress, Callback<Object> callback);

  @POST("/v1/beacons/{MAC}/security")
  @Headers("Content-type: application/json; charset=utf-8")
  void setBeaconSecurity(@Path("MAC") String macAddress, @Body JsonObject enableSecurityDto,
      Callback<BeaconSecurity> callback);

  @POST("/v1/beacons/{MAC}/claim")
  @Headers("Content-type: application/json; charset=utf-8")
  void claimBeacon(@Path("MAC") String macAddress, @Body JsonObject claimingDto,
      Callback<Void> callback);

  @GET("/v1/stickers/{identifier}")
  void getNearableDetails(@Path("identifier") String identifier,
      Callback<NearableInfo> callback);

  /**
   * Unlike the other JSON posts, this method sets no explicit Content-type header.
   */
  @POST("/v1/devices/{identifier}/reports")
  void storeErrorReports(@Path("identifier") String deviceId, @Body JsonElement payload, Callback<Void> callback);

  @POST("/v1/telemetry")
  @Headers("Content-type: application/json; charset=utf-8")
  void updateTelemetry(@Body JsonElement payload, Callback<Void> callback);

  @POST("/v1/analytics/track")
  @Headers("Content-type: application/json; charset=utf-8")
  void postAnalyticsEvents(@Body JsonElement payload, Callback<Void> callback);

  /**
   * encode = false inserts the secure UUID into the path verbatim, so characters that would
   * otherwise be percent-encoded reach the server unchanged; the caller must pass a value that is
   * already a valid path segment.
   */
  @GET("/v1/beacons/{id}")
  void resolveSecureUuid(@Path(value = "id", encode = false) String secureUuid,
                         Callback<BeaconInfo> callback);

  @GET("/v2/devices/{identifier}")
  void getDeviceSettings(@Path("identifier") String deviceId, Callback<Device> callback);

  /**
   * Shares its path with getOwnedDevicesWithIds, which differs only by the ids query.
   */
  @GET("/v2/devices")
  void getOwnedDevices(Callback<List<Device>> callback);

  /**
   * page is a primitive int, so it is always sent; each call returns one page wrapped in a
   * DevicesList.
   */
  @GET("/v3/devices")
  void getAllOwnedDevices(@Query("page") int page, Callback<DevicesList> callback);

  @GET("/v2/devices")
  void getOwnedDevicesWithIds(@Query("ids") String ids, Callback<List<Device>> callback);

  @GET("/v2/devices/updates")
  void getDevicesToUpdate(Callback<List<DeviceToUpdate>> callback);

  @GET("/v2/mesh")
  void meshNetworks(Callback<List<MeshInfo>> callback);

  /**
   * The Integer is turned into text with toString to fill {identifier}, while deleteMeshNetwork
   * takes the same segment as a String; Retrofit rejects a null path value.
   */
  @GET("/v2/mesh/{identifier}")
  void meshNetworkDetail(@Path("identifier") Integer networkId, Callback<MeshInfo> callback);

  //---------------------------------------------------------------------------
  // Write calls
  //---------------------------------------------------------------------------

  @POST("/v2/devices/{identifier}")
  void synchronizeDeviceSettings(@Path("identifier") String deviceId, @Body JsonElement device, Callback<Device> callback);

  @POST("/v2/devices")
  void synchronizeMultipleDevicesSettings(@Body JsonElement devices, Callback<Device> callback);

  @POST("/v2/mesh")
  void createNewMeshNetwork(@Body JsonElement mesh, Callback<MeshInfo> callback);

  @POST("/v2/mesh/encryption/{identifier}")
  void encryptMeshKey(@Body JsonElement meshKey, @Path("identifier") String meshId, Callback<MeshKey> callback);

  @POST("/v2/mesh/{id}/devices")
  void addDevicesToMesh(@Body JsonElement macAddresses, @Path("id") Integer meshId, Callback<MeshResponse> callback);

  @DELETE("/v2/mesh/{identifier}")
  void deleteMeshNetwork(@Path("identifier") String identifier, Callback<MeshInfo> callback);

  @DeleteWithBody("/v2/mesh/{id}/devices")
  void removeDevicesFromMesh(@Body JsonElement macAddresses, @Path("id") Integer meshId, Callback<MeshResponse> callback);

  @GET("/v3/devices/{identifier}/owner")
  void getDeviceOwner(@Path("identifier") String deviceId, Callback<DeviceOwner> callback);

  //---------------------------------------------------------------------------
  // Mesh commands calls
  //---------------------------------------------------------------------------

  @POST("/v3/mesh/{meshId}/commands")
  void createMeshCommands(@Path("meshId") Integer meshId, @Body JsonElement commands, Callback<Void> callback);

  //---------------------------------------------------------------------------
  // Mesh settings calls
  //---------------------------------------------------------------------------

  @POST("/v3/mesh/{meshId}/settings")
  void createMeshSettings(@Path("meshId") Integer meshId, @Body JsonElement settings, Callback<Void> callback);

  /**
   * The embed=iot_app query is fixed in the relative URL, so every call asks for that embedded
   * data together with the device record.
   */
  @GET("/v3/devices/{identifier}?embed=iot_app")
  void getLteBeaconSettings(@Path("identifier") String deviceId, Callback<DeviceV3> callback);

  // DELETE request that carries a body, which the stock @DELETE does not allow
  @Documented
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @RestMethod(value = "DELETE", hasBody = true)
  @interface DeleteWithBody {
    /**
     * Holds the relative URL, read by Retrofit in the same way as value() of its built-in method
     * annotations; the RUNTIME retention above is what makes it visible to reflection.
     */
    String value();
  }

}
