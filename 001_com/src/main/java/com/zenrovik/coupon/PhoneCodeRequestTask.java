/*
 * Runnable that carries a phone number and listener into the blocking CouponApi.sendPhoneCode call
 * on whichever thread executes it.
 */
package com.zenrovik.coupon;

public final class PhoneCodeRequestTask implements Runnable {

    public final String phone;

    public final ApiResponseListener listener;

    public PhoneCodeRequestTask(String phone, ApiResponseListener listener) {
        this.phone = phone;
        this.listener = listener;
    }

    @Override
    public void run() {
        CouponApi.sendPhoneCode(phone, listener);
    }

}
