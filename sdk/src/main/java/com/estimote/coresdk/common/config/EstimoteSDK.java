/*
 * Process-wide static holder: initialize stores the application context and credentials, and the
 * getters return them, or null until initialize has run.
 */
package com.estimote.coresdk.common.config;

import android.content.Context;

import com.estimote.coresdk.common.internal.utils.Preconditions;

/**
 * Holds the application context and the cloud credentials the SDK was initialised with.
 */
public final class EstimoteSDK {

  private static Context applicationContext;
  private static String appId;
  private static String appToken;

  private EstimoteSDK() {}

  public static void initialize(Context context, String appId, String appToken) {
    Preconditions.checkNotNull(context, "context == null");
    // Keeps the application context rather than the caller's, so an Activity passed in is not held
    // for the life of the process.
    EstimoteSDK.applicationContext = context.getApplicationContext();
    EstimoteSDK.appId = appId;
    EstimoteSDK.appToken = appToken;
  }

  public static Context getApplicationContext() {
    return applicationContext;
  }

  public static String getAppId() {
    return appId;
  }

  public static String getAppToken() {
    return appToken;
  }
}
