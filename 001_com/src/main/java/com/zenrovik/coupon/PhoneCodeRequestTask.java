package com.zenrovik.coupon;

public final class RequestTask implements Runnable {

    public final String key;

    public final ApiResponseListener listener;

    public RequestTask(String key, ApiResponseListener listener) {
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.sendPhoneCode(key, listener);
    }

}
