/*
 * Playback events the player screen reports: start with the user agent in use, completion, click,
 * close, and errors with stack trace text and a network flag.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;

/**
 * What the player screen reports about the ad it shows.
 */
public interface EventApi {

    void dispatchPlayerStarted(Activity activity, String userAgent);

    void dispatchPlayerCompleted(Activity activity);

    void dispatchPlayerClicked(Activity activity);

    void dispatchPlayerClosed();

    void dispatchPlayerError(Activity activity, String stackTrace, boolean isNetworkError);
}
