package com.estimote.coresdk.common.internal.utils;

import android.util.Log;

/**
 * Logging of the SDK, over {@link Log} with one tag.
 */
public final class L {

  private static final String TAG = "CoreSDK";

  private L() {}

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  /** Logs only when the caller's debug switch is on. */
  public static void d(boolean dbg, String msg) {
    if (dbg) {
      d(msg);
    }
  }

  public static void w(String msg) {
    Log.w(TAG, msg);
  }

  public static void e(String msg) {
    Log.e(TAG, msg);
  }

  public static void e(String msg, Throwable t) {
    Log.e(TAG, msg, t);
  }

  public static void wtf(String msg, Throwable t) {
    Log.wtf(TAG, msg, t);
  }
}
