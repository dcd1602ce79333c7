package com.zenrovik.coupon;

public final class RequestWithParamsTask implements Runnable {

    public final String key;

    public final String value;

    public final String extra;

    public final String type;

    public final ApiResponseListener listener;

    public RequestWithParamsTask(String key, String extra, String value, String type, ApiResponseListener listener) {
        this.key = key;
        this.extra = extra;
        this.value = value;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.commitCash(key, extra, value, type, listener);
    }

}
