/*
 * Runnable that runs the blocking cash-list fetch on whichever thread executes it; the outcome
 * reaches listener through WudiCoupon.postToMainThread.
 */
package com.zenrovik.coupon;

public final class CashListRequestTask implements Runnable {

    public final ApiResponseListener listener;

    public CashListRequestTask(ApiResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.fetchCashList(listener);
    }

}
