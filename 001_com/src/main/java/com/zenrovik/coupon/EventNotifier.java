/*
 * Runnable that delivers one event name to WudiCoupon.sdkHandler when run, and does nothing if no
 * handler is set.
 */
package com.zenrovik.coupon;

public final class EventNotifier implements Runnable {

    public final String eventName;

    public EventNotifier(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        EventObserver observer = WudiCoupon.sdkHandler;
        if (observer != null) {
            observer.onEvent(this.eventName);
        }
    }
}
