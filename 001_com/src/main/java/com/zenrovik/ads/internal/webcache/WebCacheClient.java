/*
 * WebViewClient that passes every resource request to the shared WebViewCacheInterceptorInst
 * instance, which may supply a response. It also routes every navigation through the loadUrl
 * method of that instance, instead of letting the WebView load the page itself.
 */
package com.zenrovik.ads.internal.webcache;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptorInst;

public class WebCacheClient extends WebViewClient {
    public final CacheWebView webView;

    public WebCacheClient(CacheWebView webView) {
        this.webView = webView;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Under the WebViewClient contract, a null response here lets the WebView fetch the
        // resource as usual.
        return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebViewCacheInterceptorInst.getInstance().loadUrl(view, request.getUrl().toString());
        }
        // Returning true tells the WebView that the navigation is handled here; below Lollipop
        // nothing is loaded on this path.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebViewCacheInterceptorInst.getInstance().loadUrl(view, url);
        return true;
    }
}
