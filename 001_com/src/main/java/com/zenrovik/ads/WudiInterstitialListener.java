/*
 * Host callbacks for one interstitial's lifecycle: loaded, started, completed, clicked and closed.
 */
package com.zenrovik.ads;

public interface WudiInterstitialListener {

    void onInterstitialLoadSuccess();

    void onInterstitialStarted();

    void onInterstitialCompleted();

    void onInterstitialClicked();

    void onInterstitialClosed();
}
