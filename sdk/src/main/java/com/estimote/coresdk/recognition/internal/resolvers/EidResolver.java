/*
 * Turns an observed Eddystone-EID frame into an Eddystone packet by asking ProximityBeaconCloud
 * which registered beacon it belongs to. The request goes through an AsyncCache keyed by the
 * frame, and the cache's loader makes the remote call. tryToResolve does nothing unless the cloud
 * session is logged in or uses an auth token. A reply with at least one beacon gives an EID
 * carrying the first beacon, and an empty or missing list gives an EID with a null beacon. A
 * failed request makes tryToResolve report an EID built from the hex id alone.
 */
package com.estimote.coresdk.recognition.internal.resolvers;

import com.estimote.coresdk.cloud.google.ProximityBeaconCloud;
import com.estimote.coresdk.cloud.google.model.Beacons;
import com.estimote.coresdk.cloud.internal.InternalEstimoteCloud;
import com.estimote.coresdk.common.internal.utils.AsyncCache;
import com.estimote.coresdk.recognition.packets.Eddystone;
import com.estimote.coresdk.recognition.packets.EddystoneEID;
import com.estimote.coresdk.recognition.packets.EddystoneEIDFrame;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.Callback;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.RetrofitError;
import com.estimote.coresdk.repackaged.retrofit_v1_9_0.retrofit.client.Response;

import java.sql.Date;

public class EidResolver {

  /**
   * Receives the built packet; it is not called when logged out or when the cache hands back null.
   */
  public interface ResolveCallback {
    void onResolved(Eddystone eddystone);
  }

  /**
   * Keys are whole EddystoneEIDFrame objects; the loader reads their MAC, power, RSSI and eid from
   * the frame it is given.
   */
  private final AsyncCache<EddystoneEIDFrame, Eddystone> eidCache =
      new AsyncCache<>(new AsyncCache.Loader<EddystoneEIDFrame, Eddystone>() {
        @Override public void load(final EddystoneEIDFrame eidFrame,
                                   final AsyncCache.CacheCallback<Eddystone> callback) {
          final ProximityBeaconCloud proximityBeaconCloud = ProximityBeaconCloud.getInstance();
          proximityBeaconCloud.getForObserved(eidFrame, new Callback<Beacons>() {
            @Override public void success(Beacons beacons, Response response) {
              // Only the first beacon in the list is used; a null or empty list still counts as
              // success, not failure.
              if (beacons.beacons != null && !beacons.beacons.isEmpty()) {
                // Namespace, instance, url, telemetryLastSeenMillis and telemetry are all null and
                // eid is set, so Eddystone.decidePacketType yields EDDYSTONE_EID; the timestamp is
                // when the reply arrives, not when the frame was seen.
                callback.onSuccess(
                    new Eddystone(eidFrame.macAddress, eidFrame.calibratedTxPower,
                        eidFrame.rssi, new Date(System.currentTimeMillis()), null, null, null,
                        null, null, new EddystoneEID(eidFrame.eid.hex(), beacons.beacons.get(0))));
              } else {
                callback.onSuccess(new Eddystone(eidFrame.macAddress, eidFrame.calibratedTxPower,
                    eidFrame.rssi, new Date(System.currentTimeMillis()), null, null, null, null,
                    null, new EddystoneEID(eidFrame.eid.hex(), null)));
              }
            }

            // Retrofit network or HTTP errors land here; tryToResolve's onFailure turns them into
            // an unresolved EID packet.
            @Override public void failure(RetrofitError error) {
              callback.onFailure();
            }
          });
        }
      });

  public void tryToResolve(final EddystoneEIDFrame eidFrame, final ResolveCallback callback) {
    // No request is made and the callback is never called.
    if (!isLoggedIn()) {
      return;
    }

    eidCache.get(eidFrame, new AsyncCache.CacheCallback<Eddystone>() {
      @Override public void onSuccess(Eddystone eddystone) {
        // The loader above never passes null itself, so this guard only matters for values the
        // cache supplies.
        if (eddystone != null) {
          callback.onResolved(eddystone);
        }
      }

      @Override public void onFailure() {
        // Uses the one-argument EddystoneEID constructor, unlike the loader's empty-list case,
        // which passes a null beacon explicitly.
        callback.onResolved(new Eddystone(eidFrame.macAddress, eidFrame.calibratedTxPower,
            eidFrame.rssi, new Date(System.currentTimeMillis()), null, null, null, null, null,
            new EddystoneEID(eidFrame.eid.hex())));
      }
    });
  }

  /**
   * Protected so a subclass can replace the login check.
   */
  protected boolean isLoggedIn() {
    return InternalEstimoteCloud.getInstance().isLoggedInOrUsingAuthToken();
  }

}
