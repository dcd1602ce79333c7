/*
 * Click listener that closes the coupon screen by finishing the CouponActivity it was built with.
 */
package com.zenrovik.coupon;

import android.view.View;

public class CloseClickListener implements View.OnClickListener {
    public final CouponActivity activity;

    public CloseClickListener(CouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
