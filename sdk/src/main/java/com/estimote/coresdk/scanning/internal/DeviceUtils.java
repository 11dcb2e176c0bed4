package com.estimote.coresdk.scanning.internal;

import android.os.Build;

public class DeviceUtils {
  /**
   * Check if device supports using Batch Scan Result API
   *
   * @return true if can use
   */
  public static boolean canUseBatchScanMode() {
    // Any Samsung model whose name starts with "sm-g" reports no batch scan support. The
    // manufacturer check ignores case.
    if ("samsung".compareToIgnoreCase(Build.MANUFACTURER) == 0 && Build.MODEL.toLowerCase().startsWith("sm-g")) {
      return false;
    }
    return true;
  }

  /**
   * Check if device supports Scan Filters
   *
   * @return true if can use
   */
  public static boolean canUseHardwareFilters() {
    // The listed Motorola model prefixes, and Samsung models starting with "sm-g90", report no
    // hardware scan filter support.
    if ("motorola".compareToIgnoreCase(Build.MANUFACTURER) == 0
            && (Build.MODEL.toLowerCase().startsWith("motoe")
            || Build.MODEL.toLowerCase().startsWith("xt1526")
            || Build.MODEL.toLowerCase().startsWith("xt1021")
            || Build.MODEL.toLowerCase().startsWith("xt0000"))) {
      return false;
    }
    if ("samsung".compareToIgnoreCase(Build.MANUFACTURER) == 0 && Build.MODEL.toLowerCase().startsWith("sm-g90")) {
      return false;
    }
    return true;
  }
}
