/*
 * Background initialization step: it touches the advertising-id holder, logs in through CouponApi,
 * records the result in WudiCoupon's shared flags, and then posts the outcome to the main thread.
 */
package com.zenrovik.coupon;

public final class InitTask implements Runnable {

    public final SdkHandler handler;

    public InitTask(SdkHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        AdvertisingId.Holder.getInstance(); // advertisingId
        final boolean result = CouponApi.login();
        // initStarted is cleared whatever the login result. The callback is posted only after both
        // flags are updated, so the listener sees the final state.
        WudiCoupon.initStarted.set(false);
        WudiCoupon.sdkInitialized.set(result);
        WudiCoupon.postToMainThread(new InitCallbackTask(this, result));
    }

}
