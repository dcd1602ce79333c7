/*
 * Runnable posted to the main thread that runs the SDK initializer of the loaded API with the
 * caller's listener. It then calls syncListener on the rewarded-video and interstitial classes
 * after onApiLoaded has stored the API.
 */
package com.zenrovik.ads.internal.player;

import android.content.Context;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiInterstitially;
import com.zenrovik.ads.WudiRewardedVideos;
import com.zenrovik.ads.internal.core.DynamicApi;

public final class DynamicApiInitializer implements Runnable {
    public final DynamicApi api;
    public final Context context;
    public final SdkInitializedListener listener;

    public DynamicApiInitializer(DynamicApi api, Context context, SdkInitializedListener listener) {
        this.api = api;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        api.getSdkInitializer().init(context, listener);
        WudiRewardedVideos.syncListener();
        WudiInterstitially.syncListener();
    }
}
