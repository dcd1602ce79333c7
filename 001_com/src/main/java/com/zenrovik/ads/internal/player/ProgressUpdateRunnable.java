/*
 * Lets BasePlayerActivity post its updateProgress on the player view; one instance per activity
 * lets removeCallbacks cancel the pending tick.
 */
package com.zenrovik.ads.internal.player;

/**
 * Posted on the player view; each run reports the progress and schedules the next one.
 */
public class ProgressUpdateRunnable implements Runnable {
    public final BasePlayerActivity activity;

    public ProgressUpdateRunnable(BasePlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.updateProgress();
    }
}
