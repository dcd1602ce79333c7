/*
 * Keeps one eagerly created RewardedVideo, returned by getInstance; the class adds nothing beyond
 * that.
 */
package com.zenrovik.ads.internal.core;

/**
 * The loaded rewarded video; this version holds no rewarded format.
 */
public class RewardedVideo implements WudiRewardedVideo {

    private static final RewardedVideo sInstance = new RewardedVideo();

    public static RewardedVideo getInstance() {
        return sInstance;
    }
}
