/*
 * Runnable posted by Interstitial.showInterstitial. It opens PlayerActivity for one campaign,
 * passing the group and a parcelable ResourceApiWrapper, after starting a preload of either the
 * HTML end card or the campaign images.
 */
package com.zenrovik.ads.internal.core;

import android.content.Context;
import android.content.Intent;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Campaign;

public class PlayRun implements Runnable {

    private final Campaign campaign;
    private int group;

    public PlayRun(Campaign campaign, int group) {
        this.campaign = campaign;
        this.group = group;
    }

    @Override
    public void run() {
        Context context = WudiAd.getContext();
        Intent playIntent = new Intent(context, PlayerActivity.class);
        playIntent.putExtra("group", group);
        // Android requires NEW_TASK when starting an activity from a context that may not be an
        // Activity.
        playIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResourceApiWrapper wrapperApi = new ResourceApiWrapper(campaign);
        playIntent.putExtra("campaign", wrapperApi);
        if(wrapperApi.isHtmlEndCard()) {
            ResourceManager.getInstance().preload(context, campaign.getMedia().getEnd_card());
        } else {
            ResourceManager.getInstance().preloadImage(campaign);
        }
        context.startActivity(playIntent);
    }
}
