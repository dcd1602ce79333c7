/*
 * Sends the interstitial's reports (bidding results, dislikes, impressions, log lines) to the ad
 * server through ApiManager's AdService, each tagged with the Android ID. Every call is enqueued
 * asynchronously with this object as the one shared callback, so no caller waits or learns the
 * outcome: a response body is only closed, and a failure is only logged.
 */
package com.zenrovik.ads.internal.core;

import android.text.TextUtils;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.Campaign;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InterstitialReporter implements AdReportApi, Callback<ResponseBody> {
    private static final String TAG = "InterstitialReporter";

    private static ApiManager.AdService service() {
        return ApiManager.getInstance().getService();
    }

    @Override
    public void reportBidding(Campaign campaign, String ecpm, boolean win) {
        // win is sent as 1 or 0; ecpm goes exactly as the caller formatted it.
        service().reportBidding(campaign.getAd_id(), campaign.getSub_task_id(), ecpm, win ? 1 : 0,
                AdvertisingId.Holder.getAndroidId()).enqueue(this);
    }

    @Override
    public void reportDislike(List<Campaign> campaigns) {
        List<String> adIds = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            adIds.add(campaign.getAd_id());
        }
        // All ids go in one request, comma-joined, so a5 and a9 are sent as "a5,a9".
        service().reportDislike(TextUtils.join(",", adIds), AdvertisingId.Holder.getAndroidId()).enqueue(this);
    }

    @Override
    public void reportImpression(Campaign campaign, String userAgent) {
        service().reportImpression(campaign.getAd_id(), campaign.getSub_task_id(), userAgent,
                AdvertisingId.Holder.getAndroidId()).enqueue(this);
    }

    @Override
    public void log(String tag, String message) {
        service().log(tag, message, AdvertisingId.Holder.getAndroidId()).enqueue(this);
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // The reply's content is never read; closing the body lets the connection be released.
        if (response.body() != null) {
            response.body().close();
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        Log.e(TAG, "report failed: " + t);
    }
}
