/*
 * Keeps the process-wide application Context and an initialized flag, and passes init on to
 * DynamicApiFactory together with the caller's listener.
 */
package com.zenrovik.ads;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zenrovik.ads.internal.player.DynamicApiFactory;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The ads SDK's entry: init loads the inner part from the wudiads.dex asset and runs its init.
 */
public class WudiAd {

    /**
     * Set by the loaded SDK's init.
     */
    public static final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    /**
     * Keeps only the application context. A call while the dex is loading is ignored.
     */
    public static void init(Context context, SdkInitializedListener listener) {
        appContext = context.getApplicationContext();
        DynamicApiFactory.initialize(appContext, listener);
    }

    /**
     * Returns null if init has not yet run.
     */
    public static Context getContext() {
        return appContext;
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized.get();
    }
}
