/*
 * Each new view first makes sure the shared interceptor is initialized from its context, then
 * installs a WebCacheClient bound to itself.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.WebView;

import com.zenrovik.ads.internal.webcache.WebCacheClient;

/**
 * A WebView whose requests are served through the shared cache interceptor.
 */
public class CacheWebView extends WebView {

    public CacheWebView(Context context) {
        super(context);
        WebViewCacheInterceptorInst.getInstance().init(context);
        setWebViewClient(new WebCacheClient(this));
    }
}
