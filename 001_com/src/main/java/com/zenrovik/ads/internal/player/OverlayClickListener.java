/*
 * Click listener for the overlay view; it forwards each tap, with the activity, to the activity's
 * ResourceApi as dispatchPlayerClicked.
 */
package com.zenrovik.ads.internal.player;

import android.view.View;

import com.zenrovik.ads.internal.core.PlayerActivity;
import com.zenrovik.ads.internal.core.ResourceApi;

/**
 * The click overlay over the video: a tap is the ad's click.
 */
public class OverlayClickListener implements View.OnClickListener {
    public final PlayerActivity activity;

    public OverlayClickListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ResourceApi resourceApi = PlayerActivity.getResourceApi(this.activity);
        // While PlayerActivity has no ResourceApi, taps are ignored.
        if (resourceApi != null) {
            resourceApi.dispatchPlayerClicked(this.activity);
        }
    }
}
