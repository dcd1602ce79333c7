/*
 * Runnable that runs the blocking cash-history fetch on whichever thread executes it; the outcome
 * reaches listener through WudiCoupon.postToMainThread.
 */
package com.zenrovik.coupon;

public final class CashHistoryRequestTask implements Runnable {

    public final ApiResponseListener listener;

    public CashHistoryRequestTask(ApiResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.fetchCashHistory(listener);
    }

}
