package com.estimote.coresdk.observation.region;

/**
 * Interface to mark region objects
 */
public interface Region {

  /**
   * Returns this region's identifier
   *
   * @return region's identifier
   */
  String getIdentifier();
}
