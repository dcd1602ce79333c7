/*
 * Tells whether a package is installed by asking WudiAd's package manager for it; an empty name or
 * any failure, such as an unknown package, gives false.
 */
package com.zenrovik.ads.internal;

import android.text.TextUtils;

import com.zenrovik.ads.WudiAd;

public final class LaunchUtils {

    private LaunchUtils() {
    }

    /**
     * Whether the app with this package name is installed on the device.
     */
    public static boolean isInstall(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            WudiAd.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
