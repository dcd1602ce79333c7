/*
 * The loaded interstitial's calls, reached through WudiInterstitially: load, availability checks
 * with or without an ecpm value, show, and adding or removing listeners.
 */
package com.zenrovik.ads.internal.core;

import com.zenrovik.ads.WudiInterstitialListener;

public interface WudiInterstitial {

    void load();

    boolean hasInterstitial();

    boolean hasInterstitial(double ecpm);

    void showInterstitial();

    void addInterstitialListener(WudiInterstitialListener listener);

    void removeInterstitialListener(WudiInterstitialListener listener);
}
