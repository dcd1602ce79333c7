/*
 * Small helpers used by the attribution client for request fields and signing: app version,
 * package name, time zone, Unix time, MD5 hex and the attribution UID. Everything but md5, padMd5,
 * getTimeZoneId and getUnixTime reads Attribution's stored context, so those calls need init to
 * have run.
 */
package com.zenrovik.attribution;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.TimeZone;

class AttributionUtils {
    static long getVersionCode() {
        final Context context = Attribution.appContext;
        PackageManager pm = context.getPackageManager();
        long version = 0;
        try {
            // The int versionCode is widened to long; a missing package yields 0.
            version = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return version;
    }

    static String getPackageName() {
        return Attribution.appContext.getPackageName();
    }

    /**
     * Uses the platform default charset for the bytes. If hashing fails, the input comes back
     * unchanged.
     */
    static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            return padMd5(new BigInteger(1, digest.digest()).toString(16));
        } catch (Throwable ignored) {
        }
        return string;
    }

    /**
     * BigInteger drops leading zeros, so a digest starting with byte 0x0a prints 31 hex digits;
     * one "0" is prepended per call until the length reaches 32.
     */
    static String padMd5(String hex) {
        return hex == null ? null : hex.length() < 32 ? padMd5("0" + hex) : hex;
    }

    static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    static long getUnixTime() {
        // Whole seconds, truncated: 5,999 ms gives 5.
        return System.currentTimeMillis() / 1000;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    static String getAppsFlyerUid(Context context) {
        String uid = null;
        try {
            Class<?> appsFlyerLib = Class.forName("com.appsflyer.AppsFlyerLib");

            Method getInstance = appsFlyerLib.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object instance = getInstance.invoke(null);

            Method getUid = appsFlyerLib.getDeclaredMethod("getAppsFlyerUID", Context.class);
            getUid.setAccessible(true);
            uid = (String) getUid.invoke(instance, context);
        } catch (Throwable ignored) {
        }

        return uid;
    }
}
