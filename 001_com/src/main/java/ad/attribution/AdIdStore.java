/*
 * Keeps the advertising id string in a private shared-preferences file reached through the
 * application context that Attribution holds, so Attribution.init must have stored that context
 * before any read or write here.
 */
package ad.attribution;

import android.content.Context;

public class AdIdStore {

    public static String getAdvertisingId() {

        return getPref("advertising_id", null);
    }

    static String getPref(String key, String defaultValue) {
        return Attribution.getAppContext().getSharedPreferences("wudi.prop", Context.MODE_PRIVATE)
                .getString(key, defaultValue);
    }

    public static void setAdvertisingId(String advertisingId) {
        putPref("advertising_id", advertisingId);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getPref right after a putPref already sees the new value.
     */
    static void putPref(String key, String value) {
        Attribution.getAppContext().getSharedPreferences("wudi.prop", Context.MODE_PRIVATE)
                .edit()
                .putString(key, value)
                .apply();
    }
}
