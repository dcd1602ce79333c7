/*
 * Small helpers for the reporting client: the app's version code and package name from
 * Attribution's stored context, the install uid looked up by reflection, a 32-digit lowercase hex
 * MD5, and the current time in seconds.
 */
package ad.attribution;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.TimeZone;

class SdkUtils {


    /**
     * Needs Attribution.appContext to be set. It reads the int versionCode field and widens it to
     * long, and returns 0 if the package cannot be found.
     */
    static long getVersionCode() {
        Context context = Attribution.appContext;
        PackageManager pm = context.getPackageManager();
        long version = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    /**
     * Reflection keeps the library optional: a missing class, a missing method or any invocation
     * error returns null, and init treats null as fatal.
     */
    static String getAppsFlyerUid(Context context) {

        try {
            Class<?> clazz = Class.forName("com.appsflyer.AppsFlyerLib");
            Method getInstance = clazz.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object appsFlyer = getInstance.invoke(null);

            Method getUid = clazz.getDeclaredMethod("getAppsFlyerUID", Context.class);
            getUid.setAccessible(true);
            return (String) getUid.invoke(appsFlyer, context);
        } catch (Throwable ignored) {
        }
        return null;
    }

    static String getPackageName() {
        return Attribution.appContext.getPackageName();
    }

    /**
     * Hashes the bytes of s in the platform default charset. BigInteger drops leading zero digits,
     * which padHex restores. Any failure returns the input unchanged.
     */
    static String md5(String s) {
        String ret = s;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            ret = new BigInteger(1, digest.digest()).toString(16);
            ret = padHex(ret);
        } catch (Throwable ignored) {
        }
        return ret;
    }

    static String getTimeZoneId() {
        return TimeZone.getDefault().getID();
    }

    static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Prepends one 0 per recursive call until the length reaches 32. A hash whose first byte is
     * 0x0a gives 31 digits, for example a1b2..., and comes back as 0a1b2....
     */
    static String padHex(String string) {

        if (string == null) {
            return null;
        }
        if (string.length() < 32) {
            string = "0" + string;
            string = padHex(string);
        }
        return string;
    }
}
