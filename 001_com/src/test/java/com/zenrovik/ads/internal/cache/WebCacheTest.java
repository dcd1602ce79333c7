/*
 * Robolectric tests of the ad web cache. The first drives CacheWebView's client: a URL is loaded
 * by the view itself, the end card is fetched once from a MockWebServer and then served from the
 * disk cache, and a framework asset path is answered locally. The next two exercise WebCache
 * whitelist mode, in which open only serves URLs whose path ends in an asset path found by
 * AssetScanTask. The last builds a raw cache entry by hand to check that CacheEntryOpener needs
 * both entry files and decompresses a gzip body.
 */
package com.zenrovik.ads.internal.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.zenrovik.ads.internal.CacheEntryOpener;
import com.zenrovik.ads.internal.webcache.AssetScanTask;
import com.zenrovik.ads.internal.webcache.WebCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.ByteString;
import okio.GzipSink;
import okio.Okio;

// The asset files used here are the framework's, present in every app's assets: images/clock_font.png.
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void endCardComesFromNetworkThenDiskCacheAndAssetsFirst() throws Exception {
        // Each test owns its server and shuts it down at the end, so requests from one test never
        // count in another.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/html").setBody("<p>card</p>"));
        server.start();
        String url = server.url("/card.html").toString();
        CacheWebView webView = new CacheWebView(context);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning true means the client handled the URL; the view loads it itself, as the next
        // check shows.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        WebResourceResponse response = client.shouldInterceptRequest(webView, url);
        // The mime type comes from the server's Content-Type header.
        assertEquals("text/html", response.getMimeType());
        assertEquals("<p>card</p>", read(response.getData()));
        // Read back from OkHttp's cache entry; the asset is served by WebCache; neither asks the server.
        assertEquals("<p>card</p>", read(client.shouldInterceptRequest(webView, url).getData()));
        // The path /images/clock_font.png matches a framework asset, so it is answered without a
        // request.
        assertNotNull(client.shouldInterceptRequest(webView, server.url("/images/clock_font.png").toString()));
        // One request in total: only the first end-card load reached the server.
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void whitelistHoldsScannedPathsCutAtBaseDirUntilStopped() {
        WebCache cache = new WebCache().init(context).setWhitelistMode(true).setBaseDir("images");
        // Before a scan assetPaths is empty, so whitelist mode serves nothing.
        assertNull(cache.open("http://127.0.0.1/clock_font.png"));

        // Run synchronously on the test thread, so assetPaths is filled before the next line.
        new AssetScanTask(cache).run();
        // Stored relative to the base dir: images/clock_font.png is kept as clock_font.png.
        assertTrue(cache.assetPaths.contains("clock_font.png"));
        // Any prefix before the scanned path matches, e.g. /ad/7/clock_font.png.
        assertNotNull(cache.open("http://127.0.0.1/ad/7/clock_font.png"));
        // A name that merely ends with the same characters does not match.
        assertNull(cache.open("http://127.0.0.1/ad/7/big_clock_font.png"));
        assertNull(cache.open("http://127.0.0.1/images/none.png"));

        cache.stop();
        // After stop even a scanned path is refused.
        assertNull(cache.open("http://127.0.0.1/clock_font.png"));
    }

    @Test
    public void whitelistFromAssetsRootPrefersExactPath() {
        // No base dir, so scanned paths keep their full path from the assets root, e.g.
        // images/clock_font.png.
        WebCache cache = new WebCache().init(context).setWhitelistMode(true);
        // A root entry of the same name, registered first, does not shadow the exact one.
        cache.assetPaths.add("clock_font.png");
        new AssetScanTask(cache).run();
        assertNotNull(cache.open("http://127.0.0.1/images/clock_font.png"));
    }

    @Test
    public void cacheEntryNeedsBothFilesAndGunzipsGzipBody() throws Exception {
        File dir = tmp.getRoot();
        String url = "http://127.0.0.1/card.html";
        // The entry key is the MD5 hex of the URL, and an entry is the pair key.0 (metadata) and
        // key.1 (body).
        String key = ByteString.encodeUtf8(url).md5().hex();
        Buffer gzip = new Buffer();
        try (GzipSink sink = new GzipSink(gzip)) {
            // Nine bytes, the full UTF-8 length of the markup.
            sink.write(new Buffer().writeUtf8("<p>gz</p>"), 9);
        }
        // Metadata as written here: the URL, the method and a gzip Content-Encoding header line.
        Okio.buffer(Okio.sink(new File(dir, key + ".0"))).writeUtf8(url + "\nGET\nContent-Encoding: gzip\n").close();
        // Only the .0 file exists, so no stream is opened.
        assertNull(CacheEntryOpener.openCachedStream(dir, url));

        Okio.buffer(Okio.sink(new File(dir, key + ".1"))).write(gzip.readByteString()).close();
        // The gzip header makes the opener decompress the body back to the plain markup.
        assertEquals("<p>gz</p>", read(CacheEntryOpener.openCachedStream(dir, url)));
        assertNull(CacheEntryOpener.openCachedStream(dir, ""));
    }

    private static String read(InputStream in) throws Exception {
        // Reads the whole stream as UTF-8 text.
        return Okio.buffer(Okio.source(in)).readUtf8();
    }
}
