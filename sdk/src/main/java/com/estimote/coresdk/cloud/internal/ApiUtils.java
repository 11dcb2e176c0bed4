/*
 * Static helpers: the SDK's private preferences file, and a user-agent string describing the host
 * app and device.
 */
package com.estimote.coresdk.cloud.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Shared helpers of the cloud client.
 */
public final class ApiUtils {

  private static final String PREFS_NAME = "com.estimote.coresdk";

  private ApiUtils() {}

  public static SharedPreferences getSharedPreferences(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static String userAgent(Context context) {
    // Form: coresdk (package; Android release; model), with the parentheses and semicolons exactly
    // as written.
    return "coresdk (" + context.getPackageName() + "; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
  }
}
