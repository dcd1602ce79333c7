/*
 * Base for one ad format's loader. load asks the subclass for a Retrofit call and enqueues it with
 * this object as the callback. The subclass's onResponse reads the body and returns a delay, and a
 * positive delay posts MSG_LOAD to mHandler, which loads again. Subclasses use download to fetch a
 * campaign's video, hearing back through onDownloadSuccess on the main thread, and onClickMedia
 * when an ad is tapped.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.UrlUtils;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.Media;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Loads one ad format from the ad server, one request at a time, and schedules the next load.
 */
public abstract class BaseAdvertising<T> implements Callback<T> {
    private static final String TAG = "BaseAdvertising";

    /**
     * The message on mHandler that starts the next load.
     */
    static final int MSG_LOAD = 594183;

    protected final AdReportApi mAdReportApi;
    protected final Handler mHandler;
    /**
     * Set before enqueue and cleared in either callback, so at most one request is in flight.
     */
    private volatile boolean mLoading;

    public BaseAdvertising(AdReportApi adReportApi) {
        mAdReportApi = adReportApi;
        // On the main looper, the same thread ApiManager posts Retrofit callbacks to.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_LOAD) {
                    loadInternal();
                }
            }
        };
    }

    protected abstract Call<T> newCall();

    /**
     * @return the delay in ms before the next load; none is scheduled for 0
     */
    protected abstract long onResponse(T model);

    protected abstract void onDownloadSuccess(DownloadItem downloadItem);

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Subject to the same in-flight check, so calling load while a request is running does not
     * queue a second one.
     */
    public void load() {
        loadInternal();
    }

    /**
     * Does nothing while a request is under way.
     */
    protected void loadInternal() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        newCall().enqueue(this);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        mLoading = false;
        T model = response.body();
        // A null body, as on a non-2xx answer, is only logged and schedules nothing, so loading
        // stops until load is called again.
        if (model == null) {
            Log.e(TAG, "Load failed with " + response.code());
            return;
        }
        long nextTime = onResponse(model);
        // A zero or negative delay schedules nothing; a delay of 60000 loads again one minute
        // later.
        if (nextTime > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_LOAD, nextTime);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // No retry is scheduled after a failure.
        mLoading = false;
        Log.e(TAG, "Load failed: " + t);
    }

    /**
     * Downloads the media's video to its storage file, then calls onDownloadSuccess on mHandler.
     */
    protected void download(Media media) {
        final DownloadItem item = new DownloadItem(media.getVideo_url(), media.getStoragePath());
        DownloadManager.download(item, mHandler, new Runnable() {
            @Override
            public void run() {
                onDownloadSuccess(item);
            }
        });
    }

    /**
     * A market or redirect link opens in its viewer; any other link is an app's APK, downloaded
     * for the player screen to install.
     */
    protected void onClickMedia(Campaign campaign, Activity activity) {
        String url = campaign.getDownload_url();
        if (!UrlUtils.requireNonEmpty(url, "Campaign has no download_url.")) {
            return;
        }
        // is_redirect has to be exactly the string "1".
        if (UrlUtils.isMarketUrl(url) || "1".equals(campaign.getIs_redirect())) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable e) {
                // No app on the device opens the link.
                Log.printStackTrace(e);
            }
        } else {
            // Uses the application context, because the download finishes and broadcasts after the
            // click, possibly once the activity is gone.
            DownloadManager.downloadApk(activity.getApplicationContext(), url);
        }
    }
}
