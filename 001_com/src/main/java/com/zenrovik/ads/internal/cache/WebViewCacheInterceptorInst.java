/*
 * A lazily created singleton answers a URL in three steps: WebCache.open, then CacheEntryOpener
 * over the OkHttp cache directory, then a network call through an OkHttp client whose responses
 * fill that directory. init must run first, as CacheWebView's constructor ensures; it sets
 * cacheDir and client once and starts WebCache. Before init the client is null, and a network step
 * reached then throws inside the try and yields null. A null result means no answer here.
 */
package com.zenrovik.ads.internal.cache;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.zenrovik.ads.internal.CacheEntryOpener;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.UrlUtils;
import com.zenrovik.ads.internal.webcache.WebCache;

import java.io.File;
import java.io.InputStream;

import okhttp3.Cache;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Answers WebView requests from the app's assets, then from OkHttp's disk cache, then from the
 * network through that cache.
 */
public class WebViewCacheInterceptorInst {
    /**
     * 100 MiB, that is 104,857,600 bytes; OkHttp evicts entries beyond this size.
     */
    private static final long CACHE_SIZE = 100 * 1024 * 1024;

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built
     * instance.
     */
    private static volatile WebViewCacheInterceptorInst INSTANCE = null;

    private File cacheDir;
    private OkHttpClient client;

    public static WebViewCacheInterceptorInst getInstance() {
        if (INSTANCE == null) {
            synchronized (WebViewCacheInterceptorInst.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WebViewCacheInterceptorInst();
                }
            }
        }
        return INSTANCE;
    }

    synchronized void init(Context context) {
        // Every later call, one per further CacheWebView, returns here, so cacheDir and the client
        // are set once.
        if (client != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        cacheDir = new File(appContext.getCacheDir(), "web_cache");
        client = new OkHttpClient.Builder().cache(new Cache(cacheDir, CACHE_SIZE)).build();
        WebCache.getInstance().init(appContext).start();
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        // Only GET requests are answered from the cache; others go their own way.
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            return null;
        }
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        // URLs that UrlUtils.isHttpUrl rejects get no answer.
        if (!UrlUtils.isHttpUrl(url)) {
            return null;
        }
        // Guessed from the extension, e.g. "image/png" for .../a.png; with no extension it is
        // null.
        String mimeType = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
        InputStream stream = WebCache.getInstance().open(url);
        if (stream == null) {
            stream = CacheEntryOpener.openCachedStream(cacheDir, url);
        }
        if (stream != null) {
            // Bodies from either cache are always labeled UTF-8.
            return new WebResourceResponse(mimeType, "UTF-8", stream);
        }
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                // Closing the failed response frees its connection before returning.
                response.close();
                return null;
            }
            // The entry lands in the cache once the WebView has read the body to its end.
            MediaType type = response.body().contentType();
            if (type != null) {
                // Example: "text/html; charset=ISO-8859-1" gives mimeType "text/html" and encoding
                // ISO-8859-1.
                mimeType = type.type() + "/" + type.subtype();
            }
            String encoding = type != null && type.charset() != null ? type.charset().name() : "UTF-8";
            return new WebResourceResponse(mimeType, encoding, response.body().byteStream());
        } catch (Throwable e) {
            // Any failure, from the network or otherwise, is logged and yields null.
            Log.printStackTrace(e);
        }
        return null;
    }

    public void loadUrl(WebView view, String url) {
        // Loads only when UrlUtils.requireNonEmpty returns true.
        if (UrlUtils.requireNonEmpty(url, "loadUrl: empty url")) {
            view.loadUrl(url);
        }
    }
}
