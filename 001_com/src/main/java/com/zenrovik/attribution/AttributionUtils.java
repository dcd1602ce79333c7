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
            version = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return version;
    }

    static String getPackageName() {
        return Attribution.appContext.getPackageName();
    }

    static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            return padMd5(new BigInteger(1, digest.digest()).toString(16));
        } catch (Throwable ignored) {
        }
        return string;
    }

    static String padMd5(String x) {
        return x == null ? null : x.length() < 32 ? padMd5("0" + x) : x;
    }

    static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    static long getUnixTime() {
        return System.currentTimeMillis() / 1000;
    }

    @SuppressWarnings("JavaReflectionMemberAccess")
    static String getAppsFlyerUid(Context context) {
        String uid = null;
        try {
            Class<?> aflib = Class.forName("com.appsflyer.AppsFlyerLib");

            Method m1 = aflib.getDeclaredMethod("getInstance");
            m1.setAccessible(true);
            Object instance = m1.invoke(null);

            Method m2 = aflib.getDeclaredMethod("getAppsFlyerUID", Context.class);
            m2.setAccessible(true);
            uid = (String) m2.invoke(instance, context);
        } catch (Throwable ignored) {
        }

        return uid;
    }
}
