package com.estimote.coresdk.cloud.google;

import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonArray;
import com.estimote.coresdk.repackaged.gson_v2_3_1.com.google.gson.JsonObject;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RestAdapter;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Body;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Headers;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.POST;

/**
 * Client for the beacon look-up service, which tells which registered beacons stand behind
 * observed Eddystone-EID frames. The endpoint can be changed with the coresdk.proximitybeacon.url
 * system property, read when the instance is first made.
 */
public class ProximityBeaconCloud {

  public static final String PROXIMITY_BEACON_ENDPOINT = "https://proximitybeacon.googleapis.com";

  private static ProximityBeaconCloud INSTANCE = null;

  private final ProximityBeaconApi api;

  interface ProximityBeaconApi {
    @POST("/v1beta1/beaconinfo:getforobserved")
    @Headers("Content-type: application/json; charset=utf-8")
    void getForObserved(@Body JsonObject observations, Callback<Beacons> callback);
  }

  public static synchronized ProximityBeaconCloud getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new ProximityBeaconCloud(
          System.getProperty("coresdk.proximitybeacon.url", PROXIMITY_BEACON_ENDPOINT));
    }
    return INSTANCE;
  }

  protected ProximityBeaconCloud(String endpoint) {
    api = new RestAdapter.Builder().setEndpoint(endpoint).build().create(ProximityBeaconApi.class);
  }

  /**
   * Sends one observation, {"advertisedId": {"type": "EDDYSTONE_EID", "id": base64 EID}}. Beacons
   * the service does not know are left out of the answer.
   */
  public void getForObserved(EddystoneEIDFrame eidFrame, Callback<Beacons> callback) {
    JsonObject advertisedId = new JsonObject();
    advertisedId.addProperty("type", "EDDYSTONE_EID");
    advertisedId.addProperty("id", eidFrame.eid.base64());
    JsonObject observation = new JsonObject();
    observation.add("advertisedId", advertisedId);
    JsonArray observations = new JsonArray();
    observations.add(observation);
    JsonObject body = new JsonObject();
    body.add("observations", observations);
    api.getForObserved(body, callback);
  }
}
