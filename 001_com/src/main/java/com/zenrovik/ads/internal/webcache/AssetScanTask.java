/*
 * Hands its WebCache's own base directory back to WebCache.scanAssetsOf and holds no other state.
 */
package com.zenrovik.ads.internal.webcache;

/**
 * Fills the whitelist of a WebCache from its base directory, off the main thread.
 */
public class AssetScanTask implements Runnable {
    private final WebCache webCache;

    public AssetScanTask(WebCache webCache) {
        this.webCache = webCache;
    }

    @Override
    public void run() {
        WebCache.scanAssetsOf(webCache, WebCache.baseDirOf(webCache));
    }
}
