/*
 * Robolectric tests for CouponActivity, which builds its layout in code and loads the URL from the
 * intent's data. The first walks the view tree: the content root FrameLayout's first child is a
 * top bar holding a title TextView and a close ImageView. The second installs WudiCouponTest.Host
 * as the SDK handler and checks that the "AndroidCoupon" JavaScript bridge returns
 * WudiCoupon.sdkKey and authorization, forwards events to the host and opens URLs with an
 * ACTION_VIEW intent, that page progress drives the progress bar, and that the close button
 * finishes the activity.
 */
package com.zenrovik.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    @Test
    public void opensOnUrlWithTopBarAndCloseImage() {
        Intent intent = new Intent().setData(Uri.parse("http://127.0.0.1/api/user/go?a=1"));
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class, intent).setup().get();

        // Index 0 of the content root is the activity's own FrameLayout, and index 0 inside it is
        // the top bar.
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout root = (FrameLayout) content.getChildAt(0);
        FrameLayout topBar = (FrameLayout) root.getChildAt(0);
        assertEquals("COUPONS", ((TextView) topBar.getChildAt(0)).getText().toString());
        Drawable close = ((ImageView) topBar.getChildAt(1)).getDrawable();
        assertNotNull(close);
        assertEquals(R.drawable.coupon_close_white, shadowOf(close).getCreatedFromResId());
        assertEquals("http://127.0.0.1/api/user/go?a=1", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeReachesHandlerAndCloseFinishesWithEvent() {
        WudiCouponTest.Host host = new WudiCouponTest.Host();
        // The static handler and keys are set before the activity is built, so the bridge reads
        // these values.
        WudiCoupon.setSdkHandler(host);
        WudiCoupon.sdkKey = "k1";
        WudiCoupon.authorization = "a1";
        ActivityController<CouponActivity> controller = Robolectric.buildActivity(CouponActivity.class,
                new Intent().setData(Uri.parse("http://127.0.0.1/api/user/go"))).setup();
        CouponActivity activity = controller.get();
        CouponActivity.JsBridge bridge = (CouponActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidCoupon");
        assertEquals("k1", bridge.getSdkKey());
        assertEquals("a1", bridge.getAuthorization());
        bridge.postEvent("paid");
        bridge.openUrl("http://127.0.0.1/help");
        // Idles the main looper so the work posted by the bridge calls has run before the checks
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/help", view.getDataString());

        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        // A value below 100 shows the bar and sets its progress.
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        // Reaching 100 hides the bar with GONE.
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        FrameLayout root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((FrameLayout) root.getChildAt(0)).getChildAt(1).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // onCouponClosed appears only after the activity is torn down and the looper idled, and it
        // follows the earlier paid event.
        assertEquals("[event paid, event onCouponClosed]", host.log.toString());
    }
}
