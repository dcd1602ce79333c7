/*
 * Routes every message through android.util.Log under the one tag WudiAds and moves the caller's
 * tag into the text.
 */
package com.zenrovik.ads.internal;

/**
 * The ads SDK's log, tagged under one prefix.
 */
public final class Log {

    public static final String TAG = "WudiAds";

    private Log() {
    }

    public static void d(String tag, String msg) {
        // Example: d("Cache", "hit") logs "Cache: hit" under WudiAds.
        android.util.Log.d(TAG, tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(TAG, tag + ": " + msg);
    }

    public static void printStackTrace(Throwable e) {
        android.util.Log.e(TAG, IOUtils.getStackTraceString(e));
    }
}
