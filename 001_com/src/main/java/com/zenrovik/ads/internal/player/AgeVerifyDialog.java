/*
 * Two-button age question tied to one PlayerActivity; the answer goes to PlayerActivity.reportAge,
 * and the dialog's showing and answering drive the activity's onHidden and onShown.
 */
package com.zenrovik.ads.internal.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenrovik.ads.internal.core.PlayerActivity;

/**
 * Asks whether the viewer is 18 or older. While it shows, the player is hidden, so resuming the
 * activity does not start playback; the answer is reported and playback resumes.
 */
public class AgeVerifyDialog extends AlertDialog implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;

    public AgeVerifyDialog(Context context, PlayerActivity activity) {
        super(context);
        this.activity = activity;
        // Back presses and outside taps do not close it, so only an answer dismisses it.
        setCancelable(false);
        setMessage("Are you 18 or older?");
        setButton(BUTTON_POSITIVE, "Yes", this);
        setButton(BUTTON_NEGATIVE, "No", this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.activity.onHidden();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than Yes, including No, reports false.
        PlayerActivity.reportAge(this.activity, which == BUTTON_POSITIVE);
        this.activity.onShown();
    }
}
