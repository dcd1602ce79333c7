package com.zenrovik.ads.internal.core;

/**
 * The loaded rewarded video. This version holds no rewarded format, so it has no calls.
 */
public interface WudiRewardedVideo {
}
