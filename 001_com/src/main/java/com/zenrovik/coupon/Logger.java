/*
 * Static logging helpers that write to Logcat under one fixed tag, all gated by the debug flag set
 * through setDebug.
 */
package com.zenrovik.coupon;

import android.util.Log;

/**
 * log打印
 * <p>
 * 使用时 {@link #setDebug(boolean)}
 * </p>
 *
 */
public final class Logger {

    public static final String TAG = "[WudiCoupon]";

    public static void logVerbose(String className, String message) {
        if (debug)
            Log.v(getTag(className), message);
    }

    public static void logDebug(String className, String message) {
        if (debug)
            Log.d(getTag(className), message);
    }

    public static void logInfo(String className, String message) {
        if (debug)
            Log.i(getTag(className), message);
    }

    public static void logWarn(String className, String message) {
        if (debug)
            Log.w(getTag(className), message);
    }

    public static void logError(String className, String message) {
        if (debug)
            Log.e(getTag(className), message);
    }

    /**
     * Stack traces go to standard error through printStackTrace rather than Log, and a null
     * throwable is ignored.
     */
    public static void logException(Throwable ex) {
        if (debug && ex != null)
            ex.printStackTrace();
    }

    /**
     * The className argument is ignored and every message uses TAG, so all output can be filtered
     * by that single tag.
     */
    public static String getTag(String className) {
        return TAG;
    }

    /**
     * Defaults to false, so every helper stays silent until setDebug(true) is called.
     */
    public static boolean debug;

    /**
     * If debug is true, log would be output to Android Logcat.
     */

    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }
}
