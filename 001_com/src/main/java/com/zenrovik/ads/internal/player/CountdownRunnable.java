/*
 * The countdown value and close view live in PlayerActivity and are read through its static
 * accessors on every run, so this class holds only the activity. Starting at 3, the runs show 3, 2
 * and 1 a second apart. The fourth run shows empty text and makes the close view visible.
 */
package com.zenrovik.ads.internal.player;

import android.view.View;
import android.widget.TextView;

import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.core.PlayerActivity;

/**
 * Ticks once per second while the count is above zero, showing the remaining seconds in tv_close
 * and keeping the close view hidden. At zero it shows the close view with empty text. Stops if the
 * close view is null.
 */
public class CountdownRunnable implements Runnable {
    public final PlayerActivity activity;

    public CountdownRunnable(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (PlayerActivity.getCloseButton(this.activity) == null) {
            return;
        }
        // A missing tv_close only skips the text; counting and visibility still proceed.
        TextView countdownText = (TextView) activity.findViewById(R.id.tv_close);
        if (countdownText != null) {
            countdownText.setText(PlayerActivity.getCountdown(this.activity) == 0 ? "" : String.valueOf(PlayerActivity.getCountdown(this.activity)));
        }
        if (PlayerActivity.getCountdown(this.activity) > 0) {
            // Decremented before reposting, so the next run sees one less.
            PlayerActivity.decrementCountdown(this.activity);
            PlayerActivity.getCloseButton(this.activity).setVisibility(View.GONE);
            // Reposts the activity's runnable instance, not this, so removing that instance from
            // the view cancels the countdown.
            PlayerActivity.getCloseButton(this.activity).postDelayed(PlayerActivity.getCountdownTask(this.activity), 1000);
            return;
        }
        PlayerActivity.getCloseButton(this.activity).setVisibility(View.VISIBLE);
    }
}
