/*
 * Mirrors the WebView's page-load progress onto the activity's progress bar, and hides the bar
 * once loading completes.
 */
package com.zenrovik.coupon;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class CouponWebChromeClient extends WebChromeClient {

    public final CouponActivity activity;

    public CouponWebChromeClient(CouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The bar is read from the activity on every callback and may be null, in which case
        // nothing is shown. At 100 the bar is hidden; any lower value shows it again, e.g. 40
        // keeps it visible.
        final ProgressBar bar = activity.progressBar;
        if (bar != null) {
            bar.setProgress(newProgress);
            bar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
