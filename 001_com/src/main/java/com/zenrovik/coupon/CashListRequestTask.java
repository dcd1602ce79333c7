package com.zenrovik.coupon;

public final class ResponseListenerTask implements Runnable {

    public final ApiResponseListener listener;

    public ResponseListenerTask(ApiResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.fetchCashList(listener);
    }

}
