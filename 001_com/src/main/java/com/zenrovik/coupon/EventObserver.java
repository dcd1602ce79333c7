/*
 * Receives the event names that EventNotifier delivers, one per call.
 */
package com.zenrovik.coupon;

public interface EventObserver {

    void onEvent(String eventName);
}
