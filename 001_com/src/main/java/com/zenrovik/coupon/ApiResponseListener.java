/*
 * Callback receiving an API result text, a message and an online flag.
 */
package com.zenrovik.coupon;

public interface ApiResponseListener {
    void onApiResponse(boolean isOnline, String result, String message);
}
