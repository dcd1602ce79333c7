/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2.i1;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class h0 {

    private h0() {
    }

    /** The user agent: the app's name and version, and the Android release. */
    public static String T(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }

    /** value clamped to [min, max]. */
    public static long n(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
