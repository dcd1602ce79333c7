/*
 * Keeps link navigation inside the coupon WebView instead of handing it to another app.
 */
package com.zenrovik.coupon;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CouponWebViewClient extends WebViewClient {

    public final CouponActivity activity;

    public CouponWebViewClient(CouponActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (uri != null) {
            // The newer request-based callback funnels into the String overload so both paths
            // behave the same. It falls back to the default only when the request carries no URL.
            return shouldOverrideUrlLoading(view, uri.toString());
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL into the same view and returning true tells WebView the navigation was
        // handled here.
        view.loadUrl(url);
        return true;
    }
}
