package com.estimote.coresdk.observation.internal.observer;

import com.estimote.coresdk.observation.internal.tracking.SingleScan;
import com.estimote.coresdk.service.BeaconServiceMessenger;

/**
 * Runs once per completed scan cycle over the packets of that cycle.
 */
public interface PacketObserver {

  void process(SingleScan singleScan, BeaconServiceMessenger messenger);
}
