package com.zenrovik.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    @Test
    public void opensOnUrlWithTopBarAndCloseImage() {
        Intent intent = new Intent().setData(Uri.parse("http://127.0.0.1/api/user/go?a=1"));
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        FrameLayout topBar = (FrameLayout) root.getChildAt(0);
        assertEquals("COUPONS", ((TextView) topBar.getChildAt(0)).getText().toString());
        Drawable close = ((ImageView) topBar.getChildAt(1)).getDrawable();
        assertNotNull(close);
        assertEquals(R.drawable.coupon_close_white, shadowOf(close).getCreatedFromResId());
        assertEquals("http://127.0.0.1/api/user/go?a=1", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
