/*
 * Opens the coupon page. Once the SDK is initialized, it asks CouponApi for the target URL, builds
 * an Intent for CouponActivity with optional style extras, and starts it from the application
 * context. The URL travels as the Intent's data. The WudiCoupon.style JSON is translated key by
 * key into typed extras: ints for sizes and heights, parsed color ints for colors. Any exception
 * is caught and printed, so a failure never escapes the runnable.
 */
package com.zenrovik.coupon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开优惠券页
 */
public final class OpenCouponTask implements Runnable {

    public final String wallets;
    public final String field;
    public final String value;

    public OpenCouponTask(String wallets, String field, String value) {
        this.wallets = wallets;
        this.field = field;
        this.value = value;
    }

    @Override
    public void run() {
        // Does nothing while sdkInitialized is false, which InitTask sets from the login result.
        if (!WudiCoupon.sdkInitialized.get()) {
            return;
        }

        try {
            final String url = CouponApi.buildGoUrl(wallets, field, value);
            // A null URL from buildGoUrl skips opening the page without any message.
            if (url != null) {
                final Context context = WudiCoupon.appContext;
                final Intent intent = new Intent(WudiCoupon.appContext, CouponActivity.class);
                if (WudiCoupon.style != null) {
                    // title is always put when a style object exists and defaults to COUPONS.
                    // Every other key becomes an extra only when present, so an absent key leaves
                    // that extra unset.
                    intent.putExtra("title", WudiCoupon.style.optString("title", "COUPONS"));
                    if (WudiCoupon.style.has("topBarHeight")) {
                        intent.putExtra("topBarHeight", WudiCoupon.style.optInt("topBarHeight"));
                    }
                    if (WudiCoupon.style.has("topBarColor")) {
                        // Colors are converted with SdkUtils.parseColor, which returns -1 for an
                        // unparsable string. For example, "blue-ish" becomes -1, the same int as
                        // opaque white.
                        intent.putExtra("topBarColor", SdkUtils.parseColor(WudiCoupon.style.optString("topBarColor")));
                    }
                    if (WudiCoupon.style.has("closeSize")) {
                        intent.putExtra("closeSize", WudiCoupon.style.optInt("closeSize"));
                    }
                    if (WudiCoupon.style.has("closeColor")) {
                        intent.putExtra("closeColor", SdkUtils.parseColor(WudiCoupon.style.optString("closeColor")));
                    }
                    if (WudiCoupon.style.has("titleColor")) {
                        intent.putExtra("titleColor", SdkUtils.parseColor(WudiCoupon.style.optString("titleColor")));
                    }
                    if (WudiCoupon.style.has("titleSize")) {
                        intent.putExtra("titleSize", WudiCoupon.style.optInt("titleSize"));
                    }
                    if (WudiCoupon.style.has("progressBgColor")) {
                        intent.putExtra("progressBgColor", SdkUtils.parseColor(WudiCoupon.style.optString("progressBgColor")));
                    }
                    if (WudiCoupon.style.has("progressColor")) {
                        intent.putExtra("progressColor", SdkUtils.parseColor(WudiCoupon.style.optString("progressColor")));
                    }
                    if (WudiCoupon.style.has("progressHeight")) {
                        intent.putExtra("progressHeight", WudiCoupon.style.optInt("progressHeight"));
                    }
                }

                // NEW_TASK is required because the activity is started from the application
                // context rather than from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
