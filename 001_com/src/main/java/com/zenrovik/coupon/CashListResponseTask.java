/*
 * Carries the outcome of a cash list request to an ApiResponseListener when run. It passes the
 * message with an empty code, and skips a null listener.
 */
package com.zenrovik.coupon;

public final class CashListResponseTask implements Runnable {
    public final ApiResponseListener listener;
    public final boolean success;
    public final String message;

    public CashListResponseTask(ApiResponseListener listener, boolean success, String message) {
        this.listener = listener;
        this.success = success;
        this.message = message;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onApiResponse(success, message, "");
        }
    }
}
