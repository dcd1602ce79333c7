package com.zenrovik.coupon;

public final class ReportReturnTask implements Runnable {

    public final String key;

    public final boolean success;

    public final String balance;

    public ReportReturnTask(String key, boolean success, String balance) {
        this.key = key;
        this.success = success;
        this.balance = balance;
    }

    @Override
    public void run() {
        CouponApi.reportReturn(key, success ? 1 : 0, balance);
    }

}
