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
public class CloseCountdownRunnable implements Runnable {
    public final PlayerActivity activity;

    public CloseCountdownRunnable(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (PlayerActivity.getCloseView(this.activity) == null) {
            return;
        }
        TextView closeButton = (TextView) activity.findViewById(R.id.tv_close);
        if (closeButton != null) {
            closeButton.setText(PlayerActivity.getCloseCountdown(this.activity) == 0 ? "" : String.valueOf(PlayerActivity.getCloseCountdown(this.activity)));
        }
        if (PlayerActivity.getCloseCountdown(this.activity) > 0) {
            PlayerActivity.decreaseCloseCountdown(this.activity);
            PlayerActivity.getCloseView(this.activity).setVisibility(View.GONE);
            // Reposts the activity's runnable instance, not this, so removing that instance from
            // the view cancels the countdown.
            PlayerActivity.getCloseView(this.activity).postDelayed(PlayerActivity.getCloseCountdownRunnable(this.activity), 1000);
            return;
        }
        PlayerActivity.getCloseView(this.activity).setVisibility(View.VISIBLE);
    }
}
