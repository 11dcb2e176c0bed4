package com.estimote.coresdk.common.config;

import android.content.Context;

import com.estimote.coresdk.cloud.internal.ApiUtils;

/**
 * Switches kept in the SDK's shared preferences.
 */
public enum Flags {
  FORCE_OLD_SCANNING_API;

  public boolean isSet(Context context) {
    return ApiUtils.getSharedPreferences(context).getBoolean(name(), false);
  }
}
