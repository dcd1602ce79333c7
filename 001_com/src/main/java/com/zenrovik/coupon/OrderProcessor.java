/*
 * Handles orders pushed from the coupon page. Each order is checked against the current user, the
 * device udid and a SHA-1 signature. Pay or return orders are then passed to the host's
 * SdkHandler, and the outcome plus remaining balance are reported through CouponApi on its
 * executor. Outcomes are cached per transaction in CouponPrefs' coupon data, so a replayed order
 * reuses the stored result instead of calling the handler again. The cache is saved once after the
 * whole batch.
 */
package com.zenrovik.coupon;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderProcessor {

    public static final String ORDERS_LABEL = "Orders";

    public static void processOrders(JSONArray orders) {
        if (orders == null || orders.length() == 0) {
            return;
        }

        // The cache object is shared across the batch. Entries are added in memory and persisted
        // by the single saveCouponData call below.
        final JSONObject cache = CouponPrefs.getCouponData();

        for (int i = 0; i < orders.length(); i++) {
            processOrder(orders.optJSONObject(i), cache);
        }

        CouponPrefs.saveCouponData();
    }

    public static void processOrder(JSONObject order, JSONObject cache) {
        if (!isValidOrder(order)) {
            return;
        }

        try {
            // optString returns an empty string for a missing key, so the empty check below
            // rejects orders without a trans_id.
            final String transId = order.optString("trans_id");
            final String currency = order.optString("currency");
            final double price = order.optDouble("price", 0);
            final String type = order.optString("type");

            if (TextUtils.isEmpty(transId)) {
                return;
            }

            // Types other than pay and return are ignored and not reported.
            if (TextUtils.equals(type, "pay")) {
                // Keys are prefixed by type, e.g. trans_id 42 gives pay_42, so a pay and a return
                // for the same transaction are cached separately.
                final String key = String.format("pay_%s", transId);
                boolean success;
                if (!cache.has(key)) {
                    try {
                        success = WudiCoupon.sdkHandler.handlerPay(transId, currency, price);
                    } catch (Throwable ex) {
                        // A throwing handler counts as failure, and that failure is cached, so the
                        // order is not retried when replayed.
                        success = false;
                    }
                    cache.put(key, success);
                } else {
                    success = cache.getBoolean(key);
                }

                // The balance is fetched and a report submitted every time, including for a cached
                // order, so a replayed order is reported again with the stored result.
                final String remainBalance = WudiCoupon.sdkHandler.getBalance(currency);
                CouponApi.EXECUTOR.submit(new ReportPaymentTask(transId, success, remainBalance));
            } else if (TextUtils.equals(type, "return")) {
                final String key = String.format("return_%s", transId);
                boolean success;
                if (!cache.has(key)) {
                    try {
                        success = WudiCoupon.sdkHandler.handlerReturn(transId, currency, price);
                    } catch (Throwable ex) {
                        success = false;
                    }
                    cache.put(key, success);
                } else {
                    success = cache.getBoolean(key);
                }

                final String remainBalance = WudiCoupon.sdkHandler.getBalance(currency);
                CouponApi.EXECUTOR.submit(new ReportReturnTask(transId, success, remainBalance));
            }
        } catch (Throwable ex) {
            // skip
        }
    }

    /**
     * Checks run in order (user id, then udid, then signature) and stop at the first mismatch.
     * Both id comparisons are exact.
     */
    public static boolean isValidOrder(JSONObject order) {
        if (order == null) {
            return false;
        }
        final String appUserId = order.optString("app_user_id");
        if (!TextUtils.equals(appUserId, WudiCoupon.userId)) {
            return false;
        }
        final String udid = order.optString("udid");
        if (!TextUtils.equals(udid, CouponPrefs.getUdid())) {
            return false;
        }

        return verifySignature(order);
    }

    /**
     * Rebuilds the signed text from every field except signature. Keys are sorted by plain char
     * order and joined as key=value with &. The authorization token is prefixed and sdkKey is
     * suffixed. For example, {b:2,a:1} gives authorization+"a=1&b=2"+sdkKey, whose SHA-1 hex is
     * compared case-insensitively.
     */
    public static boolean verifySignature(JSONObject object) {
        if (object == null || object.length() == 0) {
            return false;
        }
        final String signature = object.optString("signature");
        if (TextUtils.isEmpty(signature)) {
            return false;
        }
        final Iterator<String> iterator = object.keys();

        final List<String> keys = new ArrayList<>();

        while (iterator.hasNext()) {
            final String key = iterator.next();
            if (key != null && !key.equals("signature")) {
                keys.add(key);
            }
        }

        // RequestSigner serves only as the comparator here, so its secret plays no part and is
        // passed as null.
        Collections.sort(keys, new RequestSigner(null));

        final StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            // Values use optString's text form, e.g. a price of 9.5 contributes 9.5, so the signer
            // must produce the same text.
            builder.append(key)
                    .append("=")
                    .append(object.optString(key));
        }
        // A null authorization or sdkKey is written into the text as the four letters null, as
        // StringBuilder does for null strings.
        builder.insert(0, WudiCoupon.authorization);
        builder.append(WudiCoupon.sdkKey);
        return signature.equalsIgnoreCase(SdkUtils.sha1(builder.toString()));
    }
}
