/*
 * Runnable that holds the arguments of one cash commit and passes them unchanged, with the
 * listener, to CouponApi.commitCash when run.
 */
package com.zenrovik.coupon;

public final class CashCommitRequestTask implements Runnable {

    public final String phone;

    public final String code;

    public final String address;

    public final String goodId;

    public final ApiResponseListener listener;

    /**
     * Parameter order is phone, address, code, goodId, the same as in the commitCash call, while
     * the fields are declared in another order.
     */
    public CashCommitRequestTask(String phone, String address, String code, String goodId, ApiResponseListener listener) {
        this.phone = phone;
        this.address = address;
        this.code = code;
        this.goodId = goodId;
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.commitCash(phone, address, code, goodId, listener);
    }

}
