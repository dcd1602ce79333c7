package com.zenrovik.ads.internal.core;

/**
 * Interface exposed by the dynamically loaded implementation.
 */
public interface DynamicApi {

    /**
     * Its class loader is used to unparcel campaign and apk extras.
     */
    WudiRewardedVideo getWudiRewardedVideo();

    WudiInterstitial getWudiInterstitial();

    SdkInitializer getSdkInitializer();
}
