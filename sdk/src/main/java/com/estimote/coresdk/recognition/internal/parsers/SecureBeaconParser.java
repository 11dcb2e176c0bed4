/*
 * Restricts the inherited beacon parsing: tryParse first lets BeaconParser decode the record, then
 * keeps the result only when EstimoteBeacons.isSecureUUID accepts it, and returns null otherwise.
 */
package com.estimote.coresdk.recognition.internal.parsers;

import com.estimote.coresdk.recognition.internal.estimators.caches.RssiCache;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.recognition.utils.EstimoteBeacons;

public class SecureBeaconParser extends BeaconParser {

  public SecureBeaconParser(RssiCache rssiCache, Listener<Beacon> listener) {
    super(rssiCache, listener);
  }

  @Override
  public Beacon tryParse(UnparsedScanRecord unparsedScanRecord) {
    Beacon beacon = super.tryParse(unparsedScanRecord);
    if (EstimoteBeacons.isSecureUUID(beacon)) {
      return beacon;
    } else {
      return null;
    }
  }

}
