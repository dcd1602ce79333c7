/*
 * Host-implemented callback, passed through WudiAd.init, that receives one boolean result.
 */
package com.zenrovik.ads;

/**
 * Callback for the end of the ads SDK's initialization, with its success flag.
 */
public interface SdkInitializedListener {

    void onInitialized(boolean stat);
}
