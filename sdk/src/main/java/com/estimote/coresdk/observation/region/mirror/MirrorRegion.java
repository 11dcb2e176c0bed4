package com.estimote.coresdk.observation.region.mirror;

import com.estimote.coresdk.observation.region.Region;

/**
 * Region of Mirror devices, known by its identifier only.
 */
public class MirrorRegion implements Region {

  private final String identifier;

  public MirrorRegion(String identifier) {
    this.identifier = identifier;
  }

  @Override public String getIdentifier() {
    return identifier;
  }
}
