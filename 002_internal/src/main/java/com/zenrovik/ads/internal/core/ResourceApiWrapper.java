/*
 * Wraps one Campaign so it can travel in an Intent as a Parcelable and give the player activity a
 * ResourceApi. Player events and service calls such as image loading, age checks, the cache web
 * view and the app installer are forwarded to the ResourceManager singleton, with the wrapped
 * campaign attached where the call needs it. UI getters read from the campaign and fall back to
 * fixed defaults when it is null.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.model.Campaign;

public class ResourceApiWrapper implements ResourceApi, Parcelable {

    /**
     * Required by Parcelable; it rebuilds instances through the Parcel constructor.
     */
    public static final Creator<ResourceApiWrapper> CREATOR = new Creator<ResourceApiWrapper>() {
        @Override
        public ResourceApiWrapper createFromParcel(Parcel source) {
            return new ResourceApiWrapper(source);
        }

        @Override
        public ResourceApiWrapper[] newArray(int size) {
            return new ResourceApiWrapper[size];
        }
    };

    /**
     * May be null, for example when a null was parceled, so every getter below guards against it.
     */
    public final Campaign mUICampaign;

    public ResourceApiWrapper(Parcel in) {
        // Must read exactly what writeToParcel writes: the single campaign parcelable, loaded with
        // this class's class loader.
        mUICampaign = in.readParcelable(getClass().getClassLoader());
    }

    public ResourceApiWrapper(Campaign campaign) {
        this.mUICampaign = campaign;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Passes flags 0 to the campaign instead of forwarding the caller's flags.
        dest.writeParcelable(mUICampaign, 0);
    }

    @Override
    public void dispatchPlayerStarted(Activity activity, String userAgent) {
        // Events go through ResourceManager rather than to Interstitial directly, so
        // ResourceManager decides which handler receives them.
        ResourceManager.getInstance().dispatchPlayerStarted(activity, mUICampaign, userAgent);
    }

    @Override
    public void dispatchPlayerCompleted(Activity activity) {
        ResourceManager.getInstance().dispatchPlayerCompleted(activity, mUICampaign);
    }

    @Override
    public void dispatchPlayerClicked(Activity activity) {
        ResourceManager.getInstance().dispatchPlayerClicked(activity, mUICampaign);
    }

    @Override
    public void dispatchPlayerClosed() {
        ResourceManager.getInstance().dispatchPlayerClosed(mUICampaign);
    }

    @Override
    public void dispatchPlayerError(Activity activity, String stackTrace, boolean isNetworkError) {
        ResourceManager.getInstance().dispatchPlayerError(activity, mUICampaign, stackTrace, isNetworkError);
    }

    @Override
    public void loadImage(ImageView view, String url) {
        ResourceManager.getInstance().loadImage(view, url);
    }

    @Override
    public boolean isAgeCollected() {
        return ResourceManager.getInstance().isAgeCollected();
    }

    @Override
    public void reportAge(boolean is18) {
        ResourceManager.getInstance().reportAge(is18);
    }

    @Override
    public CacheWebView getCacheWebView(Context context) {
        return ResourceManager.getInstance().getCacheWebView(context);
    }

    @Override
    public void launchAppInstaller(Object apk) {
        ResourceManager.getInstance().launchAppInstaller(apk);
    }

    @Override
    public boolean isPlayable() {
        // Without a campaign, the ad counts as not playable.
        return mUICampaign != null && mUICampaign.isPlayable();
    }

    @Override
    public int getUIType() {
        // Defaults without a campaign are UI type 1, end type 0 and play time 5; the string
        // getters return null and isHtmlEndCard returns false.
        return mUICampaign != null ? mUICampaign.getUIType() : 1;
    }

    @Override
    public int getUIEndType() {
        return mUICampaign != null ? mUICampaign.getUIEndType() : 0;
    }

    @Override
    public long getUIPlayTime() {
        return mUICampaign != null ? mUICampaign.getUIPlayTime() : 5;
    }

    @Override
    public String getUIEndCard() {
        return mUICampaign != null ? mUICampaign.getUIEndCard() : null;
    }

    @Override
    public String getUIIcon() {
        return mUICampaign != null ? mUICampaign.getUIIcon() : null;
    }

    @Override
    public String getUITitle() {
        return mUICampaign != null ? mUICampaign.getUITitle() : null;
    }

    @Override
    public String getUIDescription() {
        return mUICampaign != null ? mUICampaign.getUIDescription() : null;
    }

    @Override
    public String getUIButtonText() {
        return mUICampaign != null ? mUICampaign.getUIButtonText() : null;
    }

    @Override
    public String getUIPlayUrl() {
        return mUICampaign != null ? mUICampaign.getUIPlayUrl() : null;
    }

    @Override
    public boolean isHtmlEndCard() {
        return mUICampaign != null && mUICampaign.isHtmlEndCard();
    }

}
