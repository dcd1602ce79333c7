package com.zenrovik.ads;

/**
 * The rewarded-video facade. This version holds no rewarded format, so it keeps no listeners.
 */
public class WudiRewardedVideos {

    /**
     * Called after init; there are no kept listeners to hand over.
     */
    public static void syncListener() {
    }
}
