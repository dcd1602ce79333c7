/*
 * Serves WebView requests from files in the app's assets, mapping the path of a URL to an asset
 * path under an optional base directory. In the default mode, open builds the asset path directly
 * from the URL. In whitelist mode it opens only paths recorded in assetPaths, which start fills by
 * running an AssetScanTask thread on this instance. init must run before open or start, since it
 * sets the context and the path set. stop halts a scan in progress and empties the set.
 */
package com.zenrovik.ads.internal.webcache;

import android.content.Context;
import android.text.TextUtils;

import com.zenrovik.ads.internal.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

public class WebCache {
    public Context appContext;

    /**
     * Checked by the scan loop before each queued directory; set by stop, and reset by init and
     * start.
     */
    public boolean stopped = false;

    public boolean whitelistMode = false;

    /**
     * Leaf asset paths found by the scan, relative to baseDir when they lie inside it; the
     * copy-on-write set lets open iterate while the scan thread adds to it.
     */
    public CopyOnWriteArraySet<String> assetPaths;
    public String baseDir = "";

    public static volatile WebCache INSTANCE = null;

    // Entry points for the background scan task
    public static WebCache scanAssetsOf(WebCache webCache, String startPath) {
        return webCache.scanAssets(startPath);
    }

    public static String baseDirOf(WebCache webCache) {
        return webCache.baseDir;
    }

    public static WebCache getInstance() {
        if (INSTANCE == null) {
            synchronized (WebCache.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WebCache();
                }
            }
        }
        return INSTANCE;
    }

    private void registerPath(String path) {
        String basePath = baseDir + File.separator;
        if (!TextUtils.isEmpty(baseDir)) {
            // Strips everything up to and including the first "baseDir/" found in the path, so
            // base "web" turns "web/js/a.js" into "js/a.js"; a path without it is stored whole.
            int index = path.indexOf(basePath);
            if (index >= 0) {
                path = path.substring(index + basePath.length());
            }
        }
        assetPaths.add(path);
    }

    private InputStream openAsset(String path) {
        try {
            return appContext.getAssets().open(path);
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
        return null;
    }

    private String toAssetPath(String urlStr) {
        String path = "";
        try {
            URL url = new URL(urlStr);
            path = url.getPath();
            if (path.startsWith("/")) {
                if (path.length() == 1) {
                    return path;
                }
                path = path.substring(1);
            }
        } catch (Throwable ignore) {
        }
        return path;
    }

    private WebCache scanAssets(String startPath) {
        try {
            LinkedList<String> paths = new LinkedList<>();
            String[] startPaths = appContext.getAssets().list(startPath);
            if (startPaths == null) {
                return this;
            }

            for (String path : startPaths) {
                // From the assets' root the entry is its own path, with no leading separator.
                String filePath = TextUtils.isEmpty(startPath)
                        ? path : startPath + File.separator + path;
                String[] subFiles = appContext.getAssets().list(filePath);
                // An entry whose listing is non-empty is queued as a directory, and an entry with
                // no children is registered as a leaf.
                if (subFiles != null && subFiles.length != 0) {
                    paths.add(filePath);
                } else {
                    registerPath(filePath);
                }
            }

            // Queued directories are processed first in, first out; stopping leaves the rest
            // unvisited.
            while (!paths.isEmpty() && !stopped) {
                String path = paths.removeFirst();
                String[] subFiles = appContext.getAssets().list(path);

                if (subFiles == null || subFiles.length == 0) {
                    registerPath(path);
                    continue;
                }

                for (String subFile : subFiles) {
                    String[] files = appContext.getAssets().list(path + File.separator + subFile);
                    if (files != null && files.length != 0) {
                        paths.add(path + File.separator + subFile);
                    } else {
                        registerPath(path + File.separator + subFile);
                    }
                }
            }
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
        return this;
    }

    public WebCache init(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        this.assetPaths = new CopyOnWriteArraySet<>();
        stopped = false;
        return this;
    }

    public WebCache setWhitelistMode(boolean whitelistMode) {
        this.whitelistMode = whitelistMode;
        return this;
    }

    public InputStream open(String url) {
        String assetPath = toAssetPath(url);
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        }

        // Outside whitelist mode every URL path is tried directly against the assets, and a
        // missing asset gives null through openAsset.
        if (!whitelistMode) {
            if (TextUtils.isEmpty(baseDir)) {
                return openAsset(assetPath);
            }
            return openAsset(baseDir + File.separator + assetPath);
        }

        if (assetPaths == null) {
            return null;
        }

        // An exact entry wins. Else matches by suffix at a segment boundary, so the requested path
        // may carry extra leading segments; the first matching entry in set order wins.
        boolean hasExact = assetPaths.contains(assetPath);
        for (String path : assetPaths) {
            // With "js/a.js" stored and no exact entry, a request for "v2/js/a.js" matches, but
            // "xjs/a.js" does not, because a separator must come before the entry.
            if (hasExact ? !assetPath.equals(path) : !assetPath.endsWith(File.separator + path)) {
                continue;
            }
            if (TextUtils.isEmpty(baseDir)) {
                return openAsset(path);
            }
            return openAsset(baseDir + File.separator + path);
        }
        return null;
    }

    public void stop() {
        this.stopped = true;
        if (assetPaths != null && assetPaths.size() > 0) {
            assetPaths.clear();
        }
    }

    public WebCache setBaseDir(String baseDir) {
        this.baseDir = baseDir;
        return this;
    }

    public WebCache start() {
        if (!whitelistMode) {
            return this;
        }
        // A non-empty set means a scan has already recorded paths, so no new thread is started.
        if (assetPaths.size() == 0) {
            // A scan after stop() walks the whole tree again.
            stopped = false;
            new Thread(new AssetScanTask(this)).start();
        }
        return this;
    }
}
