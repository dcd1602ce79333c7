/*
 * Combines a campaign's UI data and event dispatch with age consent, a WebView from a cache, image
 * loading into views and launching an installer for a parcel.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.widget.ImageView;

import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.model.UICampaign;

public interface ResourceApi extends EventApi, UICampaign {

    boolean isAgeCollected();

    void reportAge(boolean isOverAge);

    CacheWebView getCacheWebView(Context context);

    void loadImage(ImageView imageView,String url);

    void launchAppInstaller(Object apk);

}
