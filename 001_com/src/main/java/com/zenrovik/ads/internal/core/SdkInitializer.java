/*
 * Contract for running SDK initialization with a Context and a completion listener.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;

import com.zenrovik.ads.SdkInitializedListener;

public interface SdkInitializer {

    void init(Context context, SdkInitializedListener listener);
}
