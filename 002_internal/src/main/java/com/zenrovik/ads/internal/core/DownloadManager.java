/*
 * Downloads files for the ad SDK over one OkHttpClient on a single worker thread. download runs
 * fetch on the worker and posts the caller's Runnable to the given Handler only once the file is
 * in place. downloadApk builds on it to save an APK under the external cache and announce it by
 * broadcast. fetch skips files already on disk and writes to a .tmp file that is renamed when
 * complete, so clear only has to delete the final file to make a video download again.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.Media;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.ByteString;
import okio.Okio;

public final class DownloadManager {
    private static final String TAG = "DownloadManager";

    /**
     * One download at a time, so campaigns sharing a video share its file.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private DownloadManager() {
    }

    /**
     * Deletes the media's downloaded video, so its campaign is no longer playable.
     */
    public static void clear(Media media) {
        if (media != null) {
            media.getStorageFile().delete();
        }
    }

    /**
     * Downloads the item unless its file is there already, then posts onSuccess to the handler.
     */
    public static void download(final DownloadItem item, final Handler handler, final Runnable onSuccess) {
        // Runs after any queued downloads; because fetch checks the file first, a second request
        // for the same item finds it already done.
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (fetch(item)) {
                    // Failures are only logged: onSuccess is not posted, and nothing retries.
                    handler.post(onSuccess);
                }
            }
        });
    }

    /**
     * Downloads an app's APK, then broadcasts com.zenrovik.ads.ApkDownloaded to this app with the
     * item as the "apk" extra.
     */
    public static void downloadApk(final Context context, String url) {
        File dir = new File(context.getExternalCacheDir(), "wudi_apks");
        // Named by the MD5 hex of the URL, so one URL always maps to one file, and a repeat
        // download is skipped.
        final DownloadItem item = new DownloadItem(url,
                new File(dir, ByteString.encodeUtf8(url).md5().hex() + ".apk").getPath());
        download(item, new Handler(Looper.getMainLooper()), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("com.zenrovik.ads.ApkDownloaded");
                // Setting the package limits delivery to this app.
                intent.setPackage(context.getPackageName());
                intent.putExtra("apk", item);
                context.sendBroadcast(intent);
            }
        });
    }

    /**
     * Blocking. The body is written under a temporary name first, so a partial download never
     * passes for a whole one.
     */
    private static boolean fetch(DownloadItem item) {
        File file = item.getFile();
        // Any existing file counts as complete, which holds because only a finished .tmp is
        // renamed into place.
        if (file.exists()) {
            return true;
        }
        File temp = new File(file.getPath() + ".tmp");
        Response response = null;
        BufferedSink sink = null;
        try {
            file.getParentFile().mkdirs();
            response = CLIENT.newCall(new Request.Builder().url(item.getUrl()).build()).execute();
            // On a non-2xx answer, no file is written.
            if (!response.isSuccessful()) {
                Log.e(TAG, "Download failed with " + response.code() + ": " + item.getUrl());
                return false;
            }
            sink = Okio.buffer(Okio.sink(temp));
            sink.writeAll(response.body().source());
            // Closed before the rename, so every byte is flushed into the temp file.
            sink.close();
            // The rename decides the result; if it fails, the caller's onSuccess is not posted.
            return temp.renameTo(file);
        } catch (Throwable e) {
            Log.printStackTrace(e);
            return false;
        } finally {
            // Also runs after the early returns, so the response is closed on every path.
            IOUtils.closeStream(sink);
            IOUtils.closeStream(response);
        }
    }
}
