/*
 * Maps a Beacon whose UUID EstimoteBeacons.isSecureUUID accepts to the UUID, major and minor that
 * the cloud returns for it, through an AsyncCache keyed by the Beacon. tryToResolve skips beacons
 * that are not secure, and skips logged-out sessions with a warning. On a cloud match it builds a
 * new Beacon that combines the cloud's identifiers with the sighting's MAC, measured power, RSSI
 * and timestamp. A 404 or any other error produces no callback at all.
 */
package com.estimote.coresdk.recognition.internal.resolvers;

import com.estimote.coresdk.cloud.api.CloudCallback;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.internal.utils.AsyncCache;
import com.estimote.coresdk.common.internal.utils.L;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

public class SecureUuidResolver {

  public interface ResolveCallback {
    void onResolved(Beacon beacon);
  }

  /**
   * Keys are Beacon objects; the cloud lookup sends the advertised UUID, major and minor.
   */
  private final AsyncCache<Beacon, BeaconInfo> secureBeaconCache =
      new AsyncCache<>(new AsyncCache.Loader<Beacon, BeaconInfo>() {
        @Override
        public void load(Beacon beacon, AsyncCache.CacheCallback<BeaconInfo> callback) {
          // Goes through getEstimoteCloud so a subclass can supply another cloud instance.
          getEstimoteCloud().resolveSecureUuid(
              beacon.getProximityUUID(),
              beacon.getMajor(),
              beacon.getMinor(),
              new CloudCallback<BeaconInfo>() {
                @Override
                public void success(BeaconInfo beaconInfo) {
                  callback.onSuccess(beaconInfo);
                }

                @Override
                public void failure(EstimoteCloudException serverException) {
                  if (serverException.errorCode == 404) {
                    // not found, call success with null as the value so that we cache its absence
                    callback.onSuccess(null);
                  } else {
                    // unknown network error, don't cache it
                    callback.onFailure();
                  }
                }
              });
        }
      });

  public void tryToResolve(final Beacon beacon, final ResolveCallback callback) {
    if (!EstimoteBeacons.isSecureUUID(beacon)) {
      return; // No need to resolve if UUID is not secure
    }

    if (!isLoggedIn()) {
      L.w("SecureBeaconRegion used without AppID and AppToken being set. " +
          "See EstimoteSDK#initialize in order to resolve Secure UUID beacons");
      return; // No point in checking with the cloud -- we won't have permissions anyway
    }

    // The callback fires only on a match, so a caller cannot tell "not found" from "failed".
    secureBeaconCache.get(beacon, new AsyncCache.CacheCallback<BeaconInfo>() {
      @Override public void onSuccess(BeaconInfo beaconInfo) {
        if (beaconInfo != null) {
          // The original beacon is left untouched; for example, a sighting at RSSI -70 yields a
          // Beacon with the cloud's UUID, major and minor but still RSSI -70 and the same MAC.
          Beacon resolvedBeacon = new Beacon(
              beaconInfo.uuid,
              beacon.getMacAddress(),
              beaconInfo.major,
              beaconInfo.minor,
              beacon.getMeasuredPower(),
              beacon.getRssi(),
              beacon.getTimestamp());
          callback.onResolved(resolvedBeacon);
        }
      }

      // Do nothing since we can not resolve that beacon and we can't cache that
      @Override public void onFailure() {}
    });
  }

  /**
   * Protected hook, like getEstimoteCloud, for replacing the login check.
   */
  protected boolean isLoggedIn() {
    return InternalEstimoteCloud.getInstance().isLoggedInOrUsingAuthToken();
  }

  protected InternalEstimoteCloud getEstimoteCloud() {
    return InternalEstimoteCloud.getInstance();
  }

}
