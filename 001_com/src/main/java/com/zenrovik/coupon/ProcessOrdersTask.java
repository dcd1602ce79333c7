/*
 * Runnable that parses its JSON text as an array and hands it to OrderProcessor.processOrders.
 */
package com.zenrovik.coupon;

import org.json.JSONArray;

public class ProcessOrdersTask implements Runnable {
    public final CouponActivity.JsBridge owner;
    public final String json;

    public ProcessOrdersTask(CouponActivity.JsBridge owner, String json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public void run() {
        // Any Throwable, including malformed JSON, is swallowed here, so run never throws.
        try {
            OrderProcessor.processOrders(new JSONArray(json));
        } catch (Throwable ignored) {

        }
    }
}
