/*
 * Declares the callbacks the player screen sends for its campaign, from start through click, close
 * or error; only close takes no Activity.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;

import com.zenrovik.ads.internal.model.Campaign;

/**
 * The player screen's events for the campaign it shows.
 */
public interface AdEventApi {

    void dispatchPlayerStarted(Activity activity, Campaign campaign, String userAgent);

    void dispatchPlayerCompleted(Activity activity, Campaign campaign);

    void dispatchPlayerClicked(Activity activity, Campaign campaign);

    void dispatchPlayerClosed(Campaign campaign);

    void dispatchPlayerError(Activity activity, Campaign campaign, String errorMessage, boolean isNetworkError);
}
