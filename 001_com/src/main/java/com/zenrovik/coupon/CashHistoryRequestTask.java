package com.zenrovik.coupon;

public final class ListenerCallTask implements Runnable {

    public final ApiResponseListener listener;

    public ListenerCallTask(ApiResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.fetchCashHistory(listener);
    }

}
