/*
 * Carries the outcome of a phone code request to an ApiResponseListener when run. It passes data
 * as the message and code as the code, and skips a null listener. The constructor takes data
 * before code.
 */
package com.zenrovik.coupon;

/**
 * 手机短信回执
 */
public final class PhoneCodeResponseTask implements Runnable {
    public final ApiResponseListener listener;
    public final boolean success;
    public final String code;
    public final String data;

    public PhoneCodeResponseTask(ApiResponseListener listener, boolean success, String data, String code) {
        this.listener = listener;
        this.success = success;
        this.code = code;
        this.data = data;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onApiResponse(success, data, code);
        }
    }
}
