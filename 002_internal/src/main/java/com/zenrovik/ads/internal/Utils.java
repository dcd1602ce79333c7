/*
 * Static helpers for the ad SDK: the current time corrected to the server's clock, a lenient
 * number parse, and a JSON description of the device built from WudiAd's context.
 */
package com.zenrovik.ads.internal;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.core.ResourceManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class Utils {

    private Utils() {
    }

    /**
     * Now in ms on the ad server's clock: the device's clock plus the offset taken from the last
     * server time.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() + ResourceManager.getInstance().getServerTimeOffset();
    }

    /**
     * Any failure, such as null or "abc", gives defaultValue; "2.5" gives 2.5.
     */
    public static double toSafeDouble(String value, double defaultValue) {
        try {
            return Double.parseDouble(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * The device as JSON, for the ad server.
     */
    public static String getDeviceInfo() {
        JSONObject object = new JSONObject();
        try {
            Context context = WudiAd.getContext();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            object.put("bundle_id", context.getPackageName());
            object.put("release", Build.VERSION.RELEASE);
            object.put("sdk_int", Build.VERSION.SDK_INT);
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("language", Locale.getDefault().getLanguage());
            object.put("timezone", TimeZone.getDefault().getID());
            object.put("screen_width", metrics.widthPixels);
            object.put("screen_height", metrics.heightPixels);
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
        return object.toString();
    }
}
