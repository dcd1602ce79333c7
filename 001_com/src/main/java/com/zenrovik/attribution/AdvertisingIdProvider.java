/*
 * Gives one lazily created, process-wide advertising ID provider, backed by the Google Play
 * services implementation. It needs the application context stored by Attribution.init; until then
 * no provider is made.
 */
package com.zenrovik.attribution;

import android.content.Context;

interface AdvertisingIdProvider {
    String getAdvertisingId();

    class AdvertisingIdProviderHolder {
        private static AdvertisingIdProvider instance;

        /**
         * Creation is done under the class lock, so concurrent callers get one instance; a null
         * context leaves the instance null and a later call tries again.
         */
        static AdvertisingIdProvider getInstance() {
            synchronized (AdvertisingIdProviderHolder.class) {
                if (instance == null) {
                    final Context app = Attribution.getAppContext();
                    if (app != null) {
                        instance = new GmsAdvertisingIdProvider(app);
                    }
                }
            }

            return instance;
        }

        /**
         * Never creates the provider, so it yields "" unless getInstance has already succeeded.
         */
        static String getAdvertisingIdOrEmpty() {
            if (instance != null) {
                return instance.getAdvertisingId();
            } else {
                return "";
            }
        }
    }
}
