/*
 * Reads the device's Android ID through WudiAd's context, as a static helper on Holder; it returns
 * null when no context is set.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.provider.Settings;

import com.zenrovik.ads.WudiAd;

public interface AdvertisingId {

    class Holder {

        /**
         * The id the ad server knows this device by: its Android ID.
         */
        public static String getAndroidId() {
            Context context = WudiAd.getContext();
            return context == null ? null
                    : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
