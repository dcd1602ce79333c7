package com.zenrovik.coupon;

public final class ReportPaymentTask implements Runnable {

    public final String key;

    public final boolean success;

    public final String balance;

    public ReportPaymentTask(String key, boolean success, String balance) {
        this.key = key;
        this.success = success;
        this.balance = balance;
    }

    @Override
    public void run() {
        CouponApi.reportPay(key, success ? 1 : 0, balance);
    }

}
