package com.estimote.coresdk.scanning.bluetooth.settings;

import static com.estimote.coresdk.scanning.internal.ScanType.BACKGROUND;
import static com.estimote.coresdk.scanning.internal.ScanType.FOREGROUND;
import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanSettings;

import com.estimote.coresdk.scanning.internal.ScanType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriodData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EstimoteScanSettingsFactoryTest {

  // Each: scan mode, report delay, callback type, match mode.
  @Test public void settingsFollowTheAndroidVersion() {
    assertEquals("1 1000 1 1", settings(21, FOREGROUND, false, true));
    assertEquals("2 0 1 1", settings(22, BACKGROUND, true, true));
    assertEquals("1 1000 1 1", settings(23, FOREGROUND, false, true));
    assertEquals("2 0 1 1", settings(23, BACKGROUND, false, false));
    assertEquals("2 1500 1 1", settings(24, FOREGROUND, true, true));
    assertEquals("1 0 1 2", settings(35, BACKGROUND, false, false));
  }

  private static String settings(int sdk, ScanType type, boolean inAnyRegion, boolean batching) {
    ScanSettings s = new EstimoteScanParams(new ScanPeriodData(1000, 500), type, inAnyRegion, null,
        new EstimoteScanSettingsFactory(sdk)).createScanSettings(batching);
    return s.getScanMode() + " " + s.getReportDelayMillis() + " " + s.getCallbackType() + " " + s.getMatchMode();
  }
}
