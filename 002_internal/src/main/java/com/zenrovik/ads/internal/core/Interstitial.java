/*
 * Keeps a pool of interstitial campaigns fetched from the server, picks one at random for display,
 * and launches the player through the handler. load resets state and calls the base load, newCall
 * builds the request, and onResponse fills mCachingCampaign with campaigns whose apps are not
 * installed, starts their media downloads, and returns a nextTime value to the base class.
 * hasInterstitial, with or without an eCPM, chooses mCampaign from playable pool entries, and
 * showInterstitial posts a PlayRun for it and removes it from the pool. Player events come back
 * through the dispatch methods, which report to mAdReportApi and notify registered listeners,
 * last-added first.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
import com.zenrovik.ads.internal.LaunchUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Utils;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;
import com.zenrovik.ads.internal.model.ServerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import retrofit2.Call;

public class Interstitial extends BaseAdvertising<ServerModel<ServerModel.Data<List<Campaign>>>> implements WudiInterstitial, AdEventApi {
    private final static String TAG = "Interstitial";

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads; the singleton always uses an InterstitialReporter.
     */
    private static volatile Interstitial sInstance;

    public static Interstitial getInstance() {
        if (sInstance == null) {
            synchronized (Interstitial.class) {
                if (sInstance == null) {
                    sInstance = new Interstitial(new InterstitialReporter());
                }
            }
        }
        return sInstance;
    }

    /**
     * Created lazily on the first addInterstitialListener, so it is null until then and every
     * dispatch method checks for null before iterating.
     */
    private List<WudiInterstitialListener> mListener;
    /**
     * Pool of downloadable campaigns: load clears it, onResponse adds to it, and showInterstitial
     * removes the campaign it shows.
     */
    private final List<Campaign> mCachingCampaign = Collections.synchronizedList(new ArrayList<>());
    /**
     * Current pick, set by either hasInterstitial and cleared after a show or by load; an invalid
     * pick is kept while a reload is triggered.
     */
    private Campaign mCampaign;
    /**
     * Copied from the response data in onResponse and handed to each PlayRun.
     */
    private int group; //分组
    /**
     * Set only when a bid wins; showInterstitial reports it and resets it to 0, so 0 means there
     * is no pending win.
     */
    private double biddingEcpm; //竞价成功ecpm

    public Interstitial(AdReportApi adReportApi) {
        super(adReportApi);
    }

    @Override
    public boolean hasInterstitial() {
        // With a pick already held, the result depends only on its validity; otherwise a new pick
        // is drawn from the pool. For example, with three playable pooled campaigns, nextInt(3)
        // chooses index 0, 1 or 2.
        boolean hasVideo = false;
        if (mCampaign != null) {
            if (mCampaign.isValid()) {
                hasVideo = true;
            } else {
                loadInternal();
            }
        } else {
            try {
                List<Campaign> campaigns = new ArrayList<>();
                // Walks a copy taken under the list's lock, as onResponse may add meanwhile.
                for (Campaign candidate : new ArrayList<>(mCachingCampaign)) {
                    if (candidate != null && candidate.isPlayable()) {
                        campaigns.add(candidate);
                    }
                }

                int size = campaigns.size();
                hasVideo = size > 0;
                // The size check matters because Random.nextInt(0) throws, so an empty pool yields
                // a null pick instead.
                mCampaign = hasVideo ? campaigns.get(new Random().nextInt(size)) : null;
                if (mCampaign != null && !mCampaign.isValid()) {
                    hasVideo = false;
                    loadInternal();
                }
            } catch (Throwable e) {
                Log.printStackTrace(e);
            }
        }
        return hasVideo;
    }

    @Override
    public boolean hasInterstitial(double ecpm) {
        Log.d(TAG, "WudiAds Interstitial bidding: " + ecpm);
        //竞价广告请求
        if (ecpm <= 0) {
            // A non-positive eCPM is rejected outright, without a pick or a bidding report.
            return false;
        }
        boolean hasVideo = false;
        try {
            List<Campaign> campaigns = new ArrayList<>();
            Campaign maxEcpmCampaign = null;
            // Campaigns for which bidding(ecpm) holds are candidates. The one tracked through
            // bidding(Campaign) is only used to report a lost bid. Walks a copy, as above.
            for (Campaign candidate : new ArrayList<>(mCachingCampaign)) {
                if (candidate != null && candidate.isPlayable()) {
                    if (candidate.bidding(ecpm)) {
                        campaigns.add(candidate);
                    }
                    if (candidate.bidding(maxEcpmCampaign)) {
                        maxEcpmCampaign = candidate;
                    }
                }
            }

            // Unlike the no-argument version, this always replaces mCampaign, even when a pick
            // already existed.
            int size = campaigns.size();
            hasVideo = size > 0;
            mCampaign = hasVideo ? campaigns.get(new Random().nextInt(size)) : null;
            if (mCampaign != null && !mCampaign.isValid()) {
                hasVideo = false;
                loadInternal();
            } else if (mCampaign == null) {
                //竞价失败
                if(maxEcpmCampaign != null) {
                    // Lost bid: reported with false and the offered eCPM as a string, and only
                    // when some playable candidate was seen.
                    mAdReportApi.reportBidding(maxEcpmCampaign, String.valueOf(ecpm), false);
                }
            } else {
                // Winning bid: the eCPM is remembered, and the win is reported only when the ad is
                // actually shown.
                biddingEcpm = ecpm;
            }
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }

        return hasVideo;
    }

    @Override
    public void showInterstitial() {
        // Locks on the class, the same monitor getInstance uses for creation, so concurrent shows
        // cannot post the same campaign twice.
        synchronized (Interstitial.class) {
            if (mCampaign == null) {
                hasInterstitial();
            }

            if (mCampaign != null) {
                if (mCampaign.isValid()) {
                    if (biddingEcpm > 0) {
                        //竞价成功
                        mAdReportApi.reportBidding(mCampaign, String.valueOf(biddingEcpm), true);
                        biddingEcpm = 0.0;
                    }
                    // The PlayRun runs later on the handler's thread. Removing the pick from the
                    // pool and clearing mCampaign forces the next show to draw a fresh campaign.
                    mHandler.post(new PlayRun(mCampaign, group));
                    mCachingCampaign.remove(mCampaign);
                    mCampaign = null;
                } else {
                    loadInternal();
                }
            }
        }
    }

    @Override
    public void addInterstitialListener(WudiInterstitialListener listener) {
        // Duplicate registrations are ignored through the contains check.
        if (mListener == null) {
            mListener = Collections.synchronizedList(new ArrayList<>());
        }
        if (!mListener.contains(listener)) {
            mListener.add(listener);
        }
    }

    @Override
    public void removeInterstitialListener(WudiInterstitialListener listener) {
        if (mListener != null) {
            mListener.remove(listener);
        }
    }

    @Override
    protected Call<ServerModel<ServerModel.Data<List<Campaign>>>> newCall() {
        // With no country known, the request sends flag 0 plus device info; once onResponse has
        // stored a country, it sends flag 1 with the country and no device info.
        String country = ResourceManager.getInstance().getCountry();
        return ApiManager.getInstance().getService().getInterstitialList(
                country == null ? 0 : 1,
                country,
                country == null ? Utils.getDeviceInfo() : null,
                AdvertisingId.Holder.getAndroidId()
        );
    }

    @Override
    public void load() {
        // Runs only after SDK init and not during a load. It drops the pick, the pending MSG_LOAD
        // message and the pool before the base load.
        if (WudiAd.isSdkInitialized()) {
            if (!isLoading()) {
                mCampaign = null;
                // Cancels any queued MSG_LOAD message so a scheduled load does not run on top of
                // this explicit one.
                mHandler.removeMessages(MSG_LOAD);
                mCachingCampaign.clear();
                super.load();
            } else {
                Log.e(TAG, "[WudiInterstitial.loadInterstitial()] can only be called once.");
            }
        } else {
            Log.e(TAG, "Sdk not Initialized, Can not loadInterstitial!");
        }
    }

    @Override
    protected long onResponse(ServerModel<ServerModel.Data<List<Campaign>>> model) {
        long nextTime = 0;
        // Code 0 is success. Any other code up to 10000, negatives included, gives 60000, and
        // codes above 10000 leave nextTime at 0; for example, 20001 returns 0.
        long code = model.getCode();
        if (code == 0) {
            ResourceManager resourceManager = ResourceManager.getInstance();
            resourceManager.onServerTimeFetched(model.getTime());
            resourceManager.setCountry(model.getCountry());
            ServerModel.Data<List<Campaign>> data = model.getData();
            List<Campaign> campaignList = data != null ? data.getVideos() : null;
            if (campaignList != null && campaignList.size() > 0) {
                group = data.getGroup();
                final List<Campaign> installed = new ArrayList<>();
                for (Campaign campaign : campaignList) {
                    // Campaigns without media are skipped silently, neither pooled nor reported.
                    if (campaign.getMedia() != null) {
                        if (LaunchUtils.isInstall(campaign.getBundle_id())) {
                            installed.add(campaign); //已安装直接过滤
                        } else {
                            mCachingCampaign.add(campaign);
                            download(campaign.getMedia());
                        }
                    }
                }
                if (installed.size() > 0) {
                    // Installed campaigns are reported as dislikes in a single batch.
                    mAdReportApi.reportDislike(installed);
                }
                // The pool can still be empty here, for example when every campaign was installed
                // or lacked media.
                if (mCachingCampaign.size() == 0) {
                    Log.d(TAG, "Interstitial not fill.");
                    nextTime = 60000;
                }
            } else {
                Log.d(TAG, "Interstitial not fill.");
                nextTime = 120000;
            }
        } else if (code <= 10000) {
            nextTime = 60000;
        }

        Log.d(TAG, "Interstitial load completed. code is " + code);
        return nextTime;
    }

    @Override
    protected void onDownloadSuccess(DownloadItem downloadItem) {
        Log.d(TAG, "Interstitial fetch success.");
        if (mListener != null) {
            // Iterating downward means a listener that removes itself during its callback does not
            // shift the indices still to be visited.
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialLoadSuccess();
            }
        }
    }

    @Override
    public void dispatchPlayerStarted(Activity activity, Campaign campaign, String userAgent) {
        // The impression is reported before the listeners are told the ad started.
        mAdReportApi.reportImpression(campaign, userAgent);
        Log.d(TAG, "Interstitial started.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialStarted();
            }
        }
    }

    @Override
    public void dispatchPlayerCompleted(Activity activity, Campaign campaign) {
        //自动加载下一次视频
        loadInternal();
        Log.d(TAG, "Interstitial completed.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialCompleted();
            }
        }
    }

    @Override
    public void dispatchPlayerClicked(Activity activity, Campaign campaign) {
        // Click handling is delegated to onClickMedia with the player activity, before the
        // listeners are notified.
        onClickMedia(campaign, activity);
        Log.d(TAG, "Interstitial clicked.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialClicked();
            }
        }
    }

    @Override
    public void dispatchPlayerClosed(Campaign campaign) {
        Log.d(TAG, "Interstitial closed.");
        if (mListener != null) {
            for (int i = mListener.size() - 1; i >= 0; i--) {
                mListener.get(i).onInterstitialClosed();
            }
        }
    }

    @Override
    public void dispatchPlayerError(Activity activity, Campaign campaign, String errorMessage, boolean isNetworkError) {
        // Player errors are only logged; listeners are not notified. On network errors, the
        // campaign's cached media is cleared through DownloadManager.
        mAdReportApi.log("PlayerError", errorMessage);
        if (isNetworkError && campaign != null) {
            DownloadManager.clear(campaign.getMedia());
        }
    }
}
