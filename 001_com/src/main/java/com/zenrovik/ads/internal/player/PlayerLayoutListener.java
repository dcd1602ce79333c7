package com.zenrovik.ads.internal.player;

import android.view.View;
import android.view.ViewTreeObserver;

import com.zenrovik.ads.internal.core.PlayerActivity;

/**
 * One-shot listener: it unregisters itself on the first layout pass, then reveals the content
 * layout and updates the layout with both flags false.
 */
public class PlayerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlayerActivity activity;

    public PlayerLayoutListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        PlayerActivity.getContentLayout(this.activity).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        PlayerActivity.getContentLayout(this.activity).setVisibility(View.VISIBLE);
        PlayerActivity.updateLayout(this.activity, false, false);
    }
}
