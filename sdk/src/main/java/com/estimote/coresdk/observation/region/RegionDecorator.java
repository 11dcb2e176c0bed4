/*
 * Holds per-region inside/outside state driven by sighting times. markAsSeen records entry, and
 * didJustExit reports an exit once no sighting falls inside the window, then resets the state.
 */
package com.estimote.coresdk.observation.region;

/**
 * Decorator that adds ability to control if region is inside or outside
 */
public abstract class RegionDecorator {

  private static final int NOT_SEEN = -1;
  private long lastSeenTimeMillis = NOT_SEEN;
  private boolean wasInside;

  public boolean markAsSeen(long currentEpochTimeMillis) {
    lastSeenTimeMillis = currentEpochTimeMillis;
    if (!wasInside) {
      wasInside = true;
      return true;
    }
    return false;
  }

  public boolean isInside(long currentEpochTimeMillis, long insideTimeMillis) {
    // The check is strictly less than: seen at 1000 with a 20000 ms window, the region is outside
    // at 21000.
    return lastSeenTimeMillis != NOT_SEEN
        && (currentEpochTimeMillis - lastSeenTimeMillis) < insideTimeMillis;
  }

  public boolean didJustExit(long currentEpochTimeMillis, long insideTimeMillis) {
    if (wasInside && !isInside(currentEpochTimeMillis, insideTimeMillis)) {
      lastSeenTimeMillis = NOT_SEEN;
      wasInside = false;
      return true;
    }
    return false;
  }

  /**
   * @return region unique identifier
   */
  public abstract String getRegionIdentifier();
}
