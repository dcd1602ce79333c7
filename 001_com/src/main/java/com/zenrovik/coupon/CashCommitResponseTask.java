/*
 * Carries the outcome of a cash commit request to an ApiResponseListener when run. It passes the
 * result code with an empty message, and does nothing if the listener is null.
 */
package com.zenrovik.coupon;

/**
 * 提现提交回执
 */
public final class CashCommitResponseTask implements Runnable {
    public final ApiResponseListener listener;
    public final boolean success;
    public final String code;


    public CashCommitResponseTask(ApiResponseListener listener, boolean success, String code) {
        this.listener = listener;
        this.success = success;
        this.code = code;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onApiResponse(success, "", code);
        }
    }
}
