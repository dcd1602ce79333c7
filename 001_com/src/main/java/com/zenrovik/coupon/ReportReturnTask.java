/*
 * Runnable that holds a transaction id, an outcome flag and a balance string, and forwards them to
 * CouponApi.reportReturn when run.
 */
package com.zenrovik.coupon;

public final class ReportReturnTask implements Runnable {

    public final String transId;

    public final boolean success;

    public final String balance;

    public ReportReturnTask(String transId, boolean success, String balance) {
        this.transId = transId;
        this.success = success;
        this.balance = balance;
    }

    @Override
    public void run() {
        // The success flag is sent as an integer: true becomes 1, false becomes 0.
        CouponApi.reportReturn(transId, success ? 1 : 0, balance);
    }

}
