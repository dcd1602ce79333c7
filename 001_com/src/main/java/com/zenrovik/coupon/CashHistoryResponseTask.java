/*
 * Carries the outcome of a history request to an ApiResponseListener when run. It passes the
 * message with an empty code string, and does nothing when the listener is null.
 */
package com.zenrovik.coupon;

/**
 * 领取历史
 */
public final class CashHistoryResponseTask implements  Runnable {
    public final ApiResponseListener listener;
    public final boolean success;
    public final String message;

    public CashHistoryResponseTask(ApiResponseListener listener, boolean success, String message) {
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
