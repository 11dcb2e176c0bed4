/*
 * Fills in a Nearable's color and type from the cloud's record for its identifier, going through
 * an AsyncCache keyed by the Nearable. Each cache load also sends the nearable's
 * broken-temperature and broken-motion flags to the cloud and ignores the reply. Every cache
 * outcome ends in onResolved: the cloud's values when a record exists, otherwise UNKNOWN for both
 * color and type. The Nearable passed in is changed in place and handed back rather than copied.
 */
package com.estimote.coresdk.recognition.internal.resolvers;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.AsyncCache;
import com.estimote.coresdk.recognition.packets.Nearable;
import com.estimote.coresdk.recognition.utils.DeviceId;

public class NearableResolver {

  public interface ResolveCallback {
    void onResolved(Nearable nearable);
  }

  /**
   * Keys are Nearable objects, but the cloud lookup uses only nearable.identifier.
   */
  private final AsyncCache<Nearable, NearableInfo> nearableCache =
      new AsyncCache<>(new AsyncCache.Loader<Nearable, NearableInfo>() {
        @Override
        public void load(Nearable nearable, AsyncCache.CacheCallback<NearableInfo> callback) {
          InternalEstimoteCloud internalEstimoteCloud = InternalEstimoteCloud.getInstance();

          internalEstimoteCloud.fetchNearableDetails(nearable.identifier, new CloudCallback<NearableInfo>() {
            @Override
            public void success(NearableInfo nearableInfo) {
              callback.onSuccess(nearableInfo);
            }

            @Override
            public void failure(EstimoteCloudException serverException) {
              // Both mark the nearable UNKNOWN, but only a missing record is cached; after any
              // other error the next request asks the cloud again.
              if (serverException.errorCode == 404) {
                callback.onSuccess(null);
              } else {
                callback.onFailure();
              }
            }
          });

          // Runs once per load, right after fetchNearableDetails returns, whatever the fetch's
          // outcome turns out to be.
          patchNearableData(nearable);
        }
      });

  public void tryToResolve(final Nearable nearable, final ResolveCallback callback) {
    nearableCache.get(nearable, new AsyncCache.CacheCallback<NearableInfo>() {
      @Override public void onSuccess(NearableInfo value) {
        if (value != null) {
          // The caller's object is mutated, so anyone else holding this Nearable sees the new
          // color and type too.
          nearable.color = value.color;
          nearable.type = value.type;
          callback.onResolved(nearable);
        } else {
          // A null value comes from the 404 branch in the loader: the cloud has no record for this
          // identifier.
          nearable.color = Color.UNKNOWN;
          nearable.type = NearableType.UNKNOWN;
          callback.onResolved(nearable);
        }
      }

      @Override public void onFailure() {
        nearable.color = Color.UNKNOWN;
        nearable.type = NearableType.UNKNOWN;
        callback.onResolved(nearable);
      }
    });
  }

  /**
   * The flags are only ever set to true here; a working sensor leaves NearableInfo's default value
   * in place.
   */
  private void patchNearableData(Nearable nearable) {
    NearableInfo info = new NearableInfo();
    info.identifier = nearable.identifier;

    if (nearable.isTemperatureBroken()) {
      info.brokenTemperature = true;
    }

    if (nearable.isMotionBroken()) {
      info.brokenMotion = true;
    }

    // Both outcomes are ignored, so a failed sync is neither reported nor retried here.
    InternalEstimoteCloud.getInstance().syncNearable(DeviceId.fromString(nearable.identifier), info, new CloudCallback<NearableInfo>() {
      @Override
      public void success(NearableInfo nearableInfo) {
        // do nothing
      }

      @Override
      public void failure(EstimoteCloudException serverException) {
        // do nothing
      }
    });
  }

}
