/*
 * Background job that tries up to three times to load and instantiate the dex-based DynamicApi
 * implementation. It then publishes the result, which is null if every attempt failed, and clears
 * the shared in-progress flag.
 */
package com.zenrovik.ads.internal.player;

import android.content.Context;
import android.os.SystemClock;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.core.DynamicApi;

public final class DynamicApiLoader implements Runnable {
    public final Context context;
    public final SdkInitializedListener listener;

    public DynamicApiLoader(Context context, SdkInitializedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Loader threads running at the same time take turns here.
        synchronized (DynamicApiFactory.class) {
            int retry = 3; //重试三次
            DynamicApi api = null;
            while (retry > 0) {
                try {
                    ClassLoader classLoader = DynamicApiFactory.createClassLoader(context);
                    Class<?> clazz = classLoader.loadClass("com.zenrovik.ads.internal.core.DynamicApiImpl");
                    api = (DynamicApi) clazz.newInstance();
                    break;
                } catch (Throwable e) {
                    Log.printStackTrace(e);
                }
                // The pause comes only between attempts: 200 ms after the first and second
                // failures, none after the third.
                if (retry > 1) {
                    SystemClock.sleep(200);
                }
                retry--;
            }
            DynamicApiFactory.onApiLoaded(api, context, listener);
            // Cleared only after publishing, so a later initialize call finds the stored API, or
            // starts a fresh load if this one failed.
            DynamicApiFactory.INITIALIZING.set(false);
        }
    }
}
