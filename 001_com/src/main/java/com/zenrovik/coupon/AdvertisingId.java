/*
 * Holds one process-wide AdvertisingId, created lazily once WudiCoupon.appContext is set.
 */
package com.zenrovik.coupon;

public interface AdvertisingId {

    boolean isLimitAdTrackingEnabled();

    String getId();

    class Holder {
        public static AdvertisingId instance = null;

        public static AdvertisingId getInstance() {
            synchronized (Holder.class) {
                if (instance == null && WudiCoupon.appContext != null) {
                    instance = new GoogleAdvertisingId(WudiCoupon.appContext);
                }
            }
            return instance;
        }

        /**
         * Reads the field without creating the instance. Until getInstance has run with a context,
         * this returns an empty string and isLimitAdTrackingEnabled returns false.
         */
        public static String getAdvertisingId() {
            AdvertisingId instance = Holder.instance;
            return instance != null ? instance.getId() : "";
        }

        public static boolean isLimitAdTrackingEnabled() {
            AdvertisingId instance = Holder.instance;
            return instance != null && instance.isLimitAdTrackingEnabled();
        }
    }
}
