/*
 * Keeps the last known advertising ID in the private shared preferences file "wudi.prop" under the
 * key "advertising_id". Both paths read the application context from Attribution, so they can only
 * run after init has stored it.
 */
package com.zenrovik.attribution;

import android.content.Context;
import android.content.SharedPreferences;

public class AdvertisingIdStorage {
    public static void saveAdvertisingId(String advertisingId) {
        putPref("advertising_id", advertisingId);
    }

    public static String loadAdvertisingId() {
        // Null when nothing has been saved yet, which GmsAdvertisingIdProvider uses to decide
        // whether to generate a new ID.
        return getPref("advertising_id", null);
    }

    static void putPref(String key, String value) {
        Context context = Attribution.getAppContext();
        SharedPreferences pref = context.getSharedPreferences("wudi.prop", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, though the in-memory preferences see the value
        // at once.
        pref.edit().putString(key, value).apply();
    }

    static String getPref(String key, String defValue) {
        Context context = Attribution.getAppContext();
        SharedPreferences pref = context.getSharedPreferences("wudi.prop", Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }
}
