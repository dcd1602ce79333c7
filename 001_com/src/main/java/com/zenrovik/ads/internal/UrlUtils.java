/*
 * Static string checks on URLs: scheme prefix tests, and a non-empty check that logs the given
 * message when it fails.
 */
package com.zenrovik.ads.internal;

import android.text.TextUtils;

public class UrlUtils {
    public static final String TAG = "Preconditions";

    public static boolean isHttpUrl(String urlStr) {
        if (urlStr == null) {
            return false;
        }
        return urlStr.startsWith("http://") || urlStr.startsWith("https://");
    }

    public static boolean requireNonEmpty(String url, String message) {
        if (!TextUtils.isEmpty(url)) {
            return true;
        }
        Log.e(TAG, message);
        return false;
    }

    public static boolean isMarketUrl(String urlStr) {
        if (urlStr == null) {
            return false;
        }
        return urlStr.startsWith("market://");
    }
}
