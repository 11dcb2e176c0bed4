/*
 * Null checks that return their argument, so checking and assigning fit in one expression, as the
 * SDK's constructors do.
 */
package com.estimote.coresdk.common.internal.utils;

/**
 * Argument checks that fail fast with a {@link NullPointerException}.
 */
public final class Preconditions {

  private Preconditions() {}

  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  public static <T> T checkNotNull(T reference, Object errorMessage) {
    if (reference == null) {
      // String.valueOf lets the message be any object; a null message becomes "null".
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }
}
