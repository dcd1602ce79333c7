/*
 * Runs OrderProcessor.processOrders on the JSON order array it holds, so the work can be queued as
 * a Runnable.
 */
package com.zenrovik.coupon;

import org.json.JSONArray;

public final class OrdersSyncTask implements Runnable {
    public final JSONArray orders;

    public OrdersSyncTask(JSONArray orders) {
        this.orders = orders;
    }

    @Override
    public void run() {
        OrderProcessor.processOrders(orders);
    }
}
