/*
 * Holds only its PlayerActivity and fetches the close view through it on each run, so the view
 * current at run time is the one shown.
 */
package com.zenrovik.ads.internal.player;

import android.view.View;

import com.zenrovik.ads.internal.core.PlayerActivity;

/**
 * Posted with the UI play time as delay: shows the close button.
 */
public class DelayedViewRunnable implements Runnable {
    public final PlayerActivity activity;

    public DelayedViewRunnable(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PlayerActivity.getCloseButton(this.activity).setVisibility(View.VISIBLE);
    }
}
