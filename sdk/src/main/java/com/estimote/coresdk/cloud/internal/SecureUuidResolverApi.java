/*
 * Resolves an encoded beacon id through GET /v1/beacons/{id}; encode = false puts the id into the
 * path without URL-encoding it.
 */
package com.estimote.coresdk.cloud.internal;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.GET;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.http.Path;

interface SecureUuidResolverApi {
    @GET("/v1/beacons/{id}")
    void resolveSecureUuid(@Path(value = "id", encode = false) String data, Callback<BeaconInfo> callback);
}
