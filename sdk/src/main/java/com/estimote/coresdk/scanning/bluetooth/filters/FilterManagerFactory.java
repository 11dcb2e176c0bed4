/*
 * Picks the FilterManager for an Android API level: hardware filtering from Lollipop on, and a
 * manager that keeps nothing below it.
 */
package com.estimote.coresdk.scanning.bluetooth.filters;

import android.os.Build;

public class FilterManagerFactory {

    public FilterManager getFilterManagerForAndroidVersion(int sdkVersion, FilterFactory filterFactory) {
        if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopFilterManager(filterFactory);
        } else {
            return new JellybeanFilterManager();
        }
    }

    /**
     * Returns the no-op manager whatever the API level.
     */
    public FilterManager getDummyFilterManager() {
        return new JellybeanFilterManager();
    }
}
