/*
 * Hands out the three process-wide singletons behind the dynamic API: ResourceManager as the
 * initializer, plus the rewarded-video and interstitial instances.
 */
package com.zenrovik.ads.internal.core;

public class DynamicApiImpl implements DynamicApi {
    @Override
    public SdkInitializer getSdkInitializer() {
        return ResourceManager.getInstance();
    }

    @Override
    public WudiRewardedVideo getWudiRewardedVideo() {
        return RewardedVideo.getInstance();
    }

    @Override
    public WudiInterstitial getWudiInterstitial() {
        return Interstitial.getInstance();
    }
}
