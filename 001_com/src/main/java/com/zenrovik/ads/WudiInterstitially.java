/*
 * Each call looks the interstitial up afresh through DynamicApiFactory.getApi, so the same code
 * serves before and after loading. Without an interstitial, load and show only log an error, and
 * both checks answer false. A listener goes straight to the interstitial when it exists, and
 * otherwise into a pending list guarded by its own lock.
 */
package com.zenrovik.ads;

import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.core.DynamicApi;
import com.zenrovik.ads.internal.core.WudiInterstitial;
import com.zenrovik.ads.internal.player.DynamicApiFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's calls into the loaded interstitial. Listeners added before the dex has loaded are
 * kept here until syncListener hands them over.
 */
public class WudiInterstitially {
    private static final String TAG = "WudiInterstitially";

    /**
     * Pending listeners; read and written only inside synchronized (sListeners).
     */
    private static final List<WudiInterstitialListener> sListeners = new ArrayList<>();

    private static WudiInterstitial getInterstitial() {
        DynamicApi api = DynamicApiFactory.getApi();
        // Null while there is no api yet or the api returns no interstitial.
        return api != null ? api.getWudiInterstitial() : null;
    }

    public static void loadInterstitial() {
        WudiInterstitial interstitial = getInterstitial();
        if (interstitial != null) {
            interstitial.load();
        } else {
            Log.e(TAG, "Sdk not Initialized, Can not loadInterstitial!");
        }
    }

    public static boolean hasInterstitial() {
        WudiInterstitial interstitial = getInterstitial();
        return interstitial != null && interstitial.hasInterstitial();
    }

    /**
     * ecpm is passed unchanged to the loaded interstitial; with none loaded the answer is false.
     */
    public static boolean hasInterstitial(double ecpm) {
        WudiInterstitial interstitial = getInterstitial();
        return interstitial != null && interstitial.hasInterstitial(ecpm);
    }

    public static void showInterstitial() {
        WudiInterstitial interstitial = getInterstitial();
        if (interstitial != null) {
            interstitial.showInterstitial();
        } else {
            Log.e(TAG, "Sdk not Initialized, Can not showInterstitial!");
        }
    }

    public static void addInterstitialListener(WudiInterstitialListener listener) {
        WudiInterstitial interstitial = getInterstitial();
        if (interstitial != null) {
            interstitial.addInterstitialListener(listener);
        } else {
            synchronized (sListeners) {
                // Duplicates are skipped only in the pending list; once loaded, duplicates are the
                // interstitial's concern.
                if (!sListeners.contains(listener)) {
                    sListeners.add(listener);
                }
            }
        }
    }

    public static void removeInterstitialListener(WudiInterstitialListener listener) {
        // Removed from both places, because the listener may still be pending or may already have
        // been handed over; removing an absent one changes nothing.
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
        WudiInterstitial interstitial = getInterstitial();
        if (interstitial != null) {
            interstitial.removeInterstitialListener(listener);
        }
    }

    /**
     * Hands the kept listeners to the loaded interstitial; called after init.
     */
    public static void syncListener() {
        WudiInterstitial interstitial = getInterstitial();
        // Before loading this does nothing, and the list is kept for a later call.
        if (interstitial != null) {
            synchronized (sListeners) {
                for (WudiInterstitialListener listener : sListeners) {
                    interstitial.addInterstitialListener(listener);
                }
                // Cleared under the same lock, so each listener is handed over once.
                sListeners.clear();
            }
        }
    }
}
