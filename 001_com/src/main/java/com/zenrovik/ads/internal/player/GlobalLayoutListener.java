/*
 * Waiting for a global layout pass means the bottom frame has been measured and laid out before it
 * is made visible and passed to slideBottomFrameView.
 */
package com.zenrovik.ads.internal.player;

import android.view.View;
import android.view.ViewTreeObserver;

import com.zenrovik.ads.internal.core.PlayerActivity;

/**
 * One-shot listener: it unregisters itself on the first layout pass, then reveals the content
 * layout and updates the layout with both flags false.
 */
public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final PlayerActivity activity;

    public GlobalLayoutListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first, since global layout passes recur and this must run once.
        PlayerActivity.getBottomFrame(this.activity).getViewTreeObserver().removeOnGlobalLayoutListener(this);
        PlayerActivity.getBottomFrame(this.activity).setVisibility(View.VISIBLE);
        PlayerActivity.slideBottomFrameView(this.activity, false, false);
    }
}
