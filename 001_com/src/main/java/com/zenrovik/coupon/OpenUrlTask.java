/*
 * Opens a URL in whichever external app handles ACTION_VIEW, started from the bridge's
 * CouponActivity.
 */
package com.zenrovik.coupon;

import android.content.Intent;
import android.net.Uri;

public class OpenUrlTask implements Runnable {
    public final CouponActivity.JsBridge owner;
    public final String url;

    public OpenUrlTask(CouponActivity.JsBridge owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        // A null URL does nothing. Failures, such as no app resolving the intent, are swallowed
        // without a trace.
        try {
            if (url != null) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                owner.activity.startActivity(intent);
            }
        } catch (Throwable ignored) {

        }
    }
}
