/*
 * Persists SDK state in two private SharedPreferences files. Plain string and boolean props go in
 * wudi.prop. One JSON object goes in wudi_coupon, AES-encrypted and Base64-encoded under
 * "coupon_data". The JSON is loaded once into cachedCouponData, always carries a udid, and is
 * written back only by saveCouponData. Every method dereferences WudiCoupon.appContext, and the
 * cipher key comes from WudiCoupon.sdkKey, so both must be set before use.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CouponPrefs {

    public static final String prefsName = "wudi.prop";

    public static final String couponPrefsName = "wudi_coupon";

    /**
     * In-memory copy shared by all callers; changes to it persist only after saveCouponData.
     */
    public static JSONObject cachedCouponData;

    public static void removeProp(String key) {
        WudiCoupon.appContext.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE).edit()
                .remove(key).apply();
    }

    public static JSONObject getCouponData() {
        if (cachedCouponData == null) {
            SharedPreferences sharedPreferences = WudiCoupon.appContext.getSharedPreferences(couponPrefsName, Context.MODE_PRIVATE);
            String string = sharedPreferences.getString("coupon_data", "");
            if (!TextUtils.isEmpty(string)) {
                // A failed decryption returns the stored text unchanged, so a blob that was saved
                // unencrypted still parses here.
                string = decrypt(WudiCoupon.sdkKey, string);
                try {
                    cachedCouponData = new JSONObject(string);
                    return cachedCouponData;
                } catch (Throwable throwable) {
                }
            }
            // 没有数据或解析失败时，生成新的 udid 并保存
            cachedCouponData = new JSONObject();
            try {
                cachedCouponData.put("udid", UUID.randomUUID().toString());
            } catch (Throwable throwable) {
            }
            // Saving here overwrites any stored blob that failed to parse, replacing it with the
            // fresh udid.
            saveCouponData();
        }
        return cachedCouponData;
    }

    public static String getProp(String key, String defaultValue) {
        return WudiCoupon.appContext.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void saveCouponData() {
        JSONObject couponData = cachedCouponData;
        if (couponData != null) {
            String jsonString = couponData.toString();
            jsonString = encrypt(WudiCoupon.sdkKey, jsonString);
            WudiCoupon.appContext.getSharedPreferences(couponPrefsName, Context.MODE_PRIVATE)
                    .edit().putString("coupon_data", jsonString).apply();
        }
    }

    public static boolean getPropBoolean(String key, boolean defaultValue) {
        return WudiCoupon.appContext.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static boolean hasProp(String key) {
        return WudiCoupon.appContext.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE).contains(key);
    }

    public static void setProp(String key, String value) {
        WudiCoupon.appContext.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE).edit()
                .putString(key, value).apply();
    }

    public static void setPropBoolean(String key, boolean value) {
        WudiCoupon.appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                .edit().putBoolean(key, value)
                .apply();
    }

    public static String getSavedAdvertisingId() {
        // Returns null, not an empty string, when no advertising id was ever stored.
        return getProp("advertising_id", null);
    }


    public static String decrypt(String secKey, String content) {
        // Any failure in key derivation, Base64 decoding or the padding check lands in the catch
        // and returns the input as is. Callers therefore cannot tell plaintext from a failed
        // decryption.
        try {
            // 取密钥 MD5 的前 16 位作为 AES 密钥
            secKey = SdkUtils.md5(secKey).substring(0, 16);

            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // The key bytes are the 16 characters encoded as UTF-8. Single-byte characters give a
            // 16-byte AES-128 key.
            SecretKeySpec keySpec = new SecretKeySpec(secKey.getBytes(StandardCharsets.UTF_8), "AES");
            aes.init(Cipher.DECRYPT_MODE, keySpec);

            // base64 解码密文
            byte[] cipherBytes = Base64.decode(content, Base64.DEFAULT);
            // 解密
            byte[] bytes = aes.doFinal(cipherBytes);
            // 解密后的bytes 转换为字符串
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return content;
        }
    }

    public static String encrypt(String secKey, String content) {
        try {
            // 取密钥 MD5 的前 16 位作为 AES 密钥
            secKey = SdkUtils.md5(secKey).substring(0, 16);

            // Mirrors decrypt with the same key. On any failure the plaintext is returned and
            // stored as is.
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(secKey.getBytes(StandardCharsets.UTF_8), "AES");
            aes.init(Cipher.ENCRYPT_MODE, keySpec);

            byte[] encryptedBytes = aes.doFinal(content.getBytes()); // 加密后的byte数组
            // Base64.DEFAULT inserts line breaks into long output; Base64.decode with DEFAULT in
            // decrypt accepts them.
            content = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);// 加密出来的结果就是乱码, 使用 base64 编码

        } catch (Throwable e) {

        }
        return content;
    }

    public static String getUdid() {
        // Going through getCouponData guarantees a udid exists, creating and saving one on first
        // use.
        return getCouponData().optString("udid", "");
    }

    public static void setAdvertisingId(String advertisingId) {
        setProp("advertising_id", advertisingId);
    }
}
