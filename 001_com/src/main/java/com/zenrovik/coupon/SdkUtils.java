/*
 * Static helpers that read app, device and locale details from WudiCoupon.appContext, plus hex
 * digests and color parsing used by the signing and UI code. The context-based helpers expect
 * appContext to be set already; only openEmailChooser checks it for null. Most failures are caught
 * and turned into a default such as 0, an empty string, null, false or -1 rather than thrown.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * 工具类
 */
public class SdkUtils {

    /**
     * 获取 versionCode
     *
     * @return long
     */
    public static long getVersionCode() {
        // getPackageManager runs outside the try, so a null appContext throws here instead of
        // returning 0.
        final Context context = WudiCoupon.appContext;
        PackageManager packageManager = context.getPackageManager();
        long versionCode = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Reads the int versionCode field, widened to long; a lookup failure leaves 0.
            versionCode = packageInfo.versionCode;
        } catch (Throwable ex) {
            Logger.logException(ex);
        }
        return versionCode;
    }

    public static String getVersionName() {
        final Context context = WudiCoupon.appContext;
        PackageManager packageManager = context.getPackageManager();
        String version = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // versionName can be null. RequestSigner wraps the result in String.valueOf, which
            // turns null into the text null.
            version = packageInfo.versionName;
        } catch (Throwable ex) {
            Logger.logException(ex);
        }
        return version;
    }


    /**
     * 获取手机信息 JSON 格式
     *
     * @return String
     */
    public static String getDeviceInfo() {
        // Collects build, CPU, Wi-Fi and screen fields into one JSON object. If a step throws, the
        // fields already put are kept, because the catch falls through to serialization.
        final Context context = WudiCoupon.appContext;

        final JSONObject object = new JSONObject();

        try {
            // 系统版本
            object.put("release", Build.VERSION.RELEASE);
            // 安卓 SDK 版本
            object.put("sdk_int", Build.VERSION.SDK_INT);
            object.put("serial", Build.SERIAL);
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("id", Build.ID);
            object.put("product", Build.PRODUCT);

            String cpuAbi;
            // On Lollipop and later, every supported ABI is joined with commas, e.g.
            // arm64-v8a,armeabi-v7a; older devices report the single CPU_ABI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StringBuilder supportedAbi = new StringBuilder();
                if (Build.SUPPORTED_ABIS != null) {
                    final int length = Build.SUPPORTED_ABIS.length;
                    for (int i = 0; i < length; i++) {
                        supportedAbi.append(Build.SUPPORTED_ABIS[i]);
                        if (i < length - 1) {
                            supportedAbi.append(",");
                        }
                    }
                }
                cpuAbi = supportedAbi.toString();
            } else {
                cpuAbi = Build.CPU_ABI;
            }
            object.put("cpu_abi", cpuAbi);

            object.put("board", Build.BOARD);
            // Wi-Fi fields are added only when the service and its connection info exist;
            // otherwise those keys are simply absent.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                object.put("wifiEnable", wifiManager.isWifiEnabled());
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                if (wifiInfo != null) {
                    object.put("bssid", wifiInfo.getBSSID());
                    object.put("ssid", wifiInfo.getSSID());
                }
            }
            // Screen size is in pixels for the current orientation, taken from the app resources'
            // display metrics.
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            object.put("screen_width", screenWidth);
            object.put("screen_height", screenHeight);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Every & in the JSON text becomes %26, e.g. an ssid of A&B is sent as A%26B, so the
        // string cannot be split at & where it is carried as a parameter.
        return object.toString().replaceAll("&", "%26");
    }

    public static String getLocale() {
        final Context context = WudiCoupon.appContext;
        final Locale locale;
        // API 24 and later use the first of the user's preferred locales; older versions use the
        // single configuration locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            locale = context.getResources().getConfiguration().locale;
        }
        // Language and country are joined by a hyphen, e.g. en-US. A locale without a country
        // gives a trailing hyphen, e.g. en-.
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    /**
     * 打开邮箱选择器
     *
     * @return boolean
     */
    public static boolean openEmailChooser() {
        // Finds every app that handles mailto: and keeps one entry per package, then offers their
        // launch intents in a chooser. The first becomes the chooser's main intent, and the rest
        // go in EXTRA_INITIAL_INTENTS.
        final Context context = WudiCoupon.appContext;
        if (context == null) {
            return false;
        }
        try {
            Uri uri = Uri.parse("mailto:");
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

            List<ResolveInfo> resolveInfos = context.getPackageManager()
                    .queryIntentActivities(intent, 0);
            List<Intent> targetIntentList = new ArrayList<>();
            List<String> chosePackages = new ArrayList<>();
            for (ResolveInfo resolveInfo : resolveInfos) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!chosePackages.contains(packageName)) {
                    chosePackages.add(packageName);
                    Intent intentItem = context.getPackageManager()
                            .getLaunchIntentForPackage(packageName);
                    targetIntentList.add(intentItem);
                }
            }
            if (!targetIntentList.isEmpty()) {
                Intent chooserIntent = Intent.createChooser(targetIntentList.remove(0), "Choose Email");
                if (chooserIntent != null) {
                    // NEW_TASK is needed because the chooser is started from the application
                    // context.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntentList.toArray(new Parcelable[]{}));
                    context.startActivity(chooserIntent);
                    return true;
                }
            }

        } catch (Throwable ignored) {

        }
        // false means there was no context, no mail app was found, or an exception occurred during
        // lookup or start.
        return false;
    }

    /**
     * Reaches AppsFlyerLib by reflection, so no compile-time dependency on it is needed. A missing
     * class or method, or any invocation error, returns null.
     */
    public static String getAppsFlyerUid(Context context) {
        try {
            Class<?> appsFlyerCls = Class.forName("com.appsflyer.AppsFlyerLib");
            final Method getInstanceMethod = appsFlyerCls.getDeclaredMethod("getInstance");
            getInstanceMethod.setAccessible(true);
            final Object instance = getInstanceMethod.invoke(null);

            final Method getAppsFlyerUIDMethod = appsFlyerCls.getDeclaredMethod("getAppsFlyerUID", Context.class);
            getAppsFlyerUIDMethod.setAccessible(true);
            return (String) getAppsFlyerUIDMethod.invoke(instance, context);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * 32位小写 MD5 加密
     *
     * @param input 输入原文
     * @return 32位小写MD5加密
     */
    public static String md5(String input) {
        // Null input or a digest failure returns an empty string; otherwise the result is 32
        // lowercase hex chars, two per byte.
        if (input != null) {
            try {
                // 获取 MD5 消息摘要
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                // 计算 MD5 值
                final byte[] messageDigest = digest.digest(input.getBytes(StandardCharsets.UTF_8));
                final StringBuilder builder = new StringBuilder();
                for (byte b : messageDigest) {
                    // 将 1 个字节的数据转换成 2 位 16 进制的字符串，不够的话就在前面补上 0
                    int number = b & 0xff;
                    if (number < 16) {
                        builder.append("0");
                    }
                    builder.append(Integer.toHexString(number));
                }

                return builder.toString();
            } catch (Throwable ex) {
                Logger.logException(ex);
            }
        }
        return "";
    }


    /**
     * sha1 加密
     *
     * @param input 原文
     * @return sha1
     */
    public static String sha1(String input) {
        // "SHA" is the standard JCA alias for SHA-1, giving 40 lowercase hex chars. This is the
        // digest both signing paths produce and compare.
        if (input != null) {
            try {
                // 获取 SHA-1 消息摘要
                final MessageDigest digest = MessageDigest.getInstance("SHA");
                // 计算 SHA-1 值
                final byte[] messageDigest = digest.digest(input.getBytes(StandardCharsets.UTF_8));
                final StringBuilder builder = new StringBuilder();
                for (byte b : messageDigest) {
                    // 将 1 个字节的数据转换成 2 位 16 进制的字符串，不够的话就在前面补上 0
                    int number = b & 0xff;
                    if (number < 16) {
                        builder.append("0");
                    }
                    builder.append(Integer.toHexString(number));
                }

                return builder.toString();
            } catch (Throwable ex) {
                Logger.logException(ex);
            }
        }
        return "";
    }

    /**
     * 解析颜色
     *
     * @param color #232323
     * @return int
     */
    public static int parseColor(String color) {
        // Color.parseColor throws for unknown formats and for null, and -1 is returned instead.
        // Because -1 is the same int as opaque white #FFFFFFFF, a failed parse reads as white.
        try {
            return Color.parseColor(color);
        } catch (Throwable ignored) {
        }

        return -1;
    }

    /**
     * 获取当前时区
     *
     * @return id
     */
    public static String getTimeZoneId() {
        // Returns the device's default zone ID, e.g. Asia/Shanghai or America/New_York.
        return TimeZone.getDefault().getID();
    }

}
