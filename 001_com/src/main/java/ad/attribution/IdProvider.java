/*
 * Supplies the advertising id through a lazily built process-wide provider. getInstance constructs
 * it once, from Attribution's stored context, and construction itself does the lookup. getId then
 * returns the cached value, or an empty string if no provider could be made.
 */
package ad.attribution;

import android.content.Context;

interface IdProvider {

    String getAdvertisingId();

    class ProviderHolder {

        private static IdProvider instance;

        /**
         * Construction blocks until the bound service connects, so this must not run on the main
         * thread, where that connection callback is delivered. A null context leaves the instance
         * null, and a later call retries.
         */
        static IdProvider getInstance() {

            synchronized (ProviderHolder.class) {
                if (instance == null) {
                    Context appContext = Attribution.getAppContext();
                    if (appContext != null) {
                        instance = new PlayServicesIdProvider(appContext);
                    }
                }
            }
            return instance;
        }

        static String getId() {
            return instance != null ? instance.getAdvertisingId() : "";
        }
    }
}
