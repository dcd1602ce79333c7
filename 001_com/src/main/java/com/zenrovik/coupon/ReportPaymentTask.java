/*
 * Runnable that holds a transaction id, an outcome flag and a balance string, and forwards them to
 * CouponApi.reportPay when run.
 */
package com.zenrovik.coupon;

public final class ReportPaymentTask implements Runnable {

    public final String transId;

    public final boolean success;

    public final String balance;

    public ReportPaymentTask(String transId, boolean success, String balance) {
        this.transId = transId;
        this.success = success;
        this.balance = balance;
    }

    @Override
    public void run() {
        // The success flag is sent as an integer: true becomes 1, false becomes 0.
        CouponApi.reportPay(transId, success ? 1 : 0, balance);
    }

}
