/*
 * Full-screen ad player. onCreate unparcels the campaign from the launching intent using the
 * dynamically loaded implementation's class loader, registers a receiver for downloaded-APK
 * broadcasts, binds one of two bottom-panel layouts and starts playback through the base player
 * activity. Playback callbacks from the base class drive the UI: the first frame reveals the
 * volume button and, for UI type 2, schedules the close-delay task, progress updates fill the bar,
 * and the end of playback shows either a web end card with a countdown or an image end card with
 * the bottom panel. Campaign events go to resourceApi, which must be non-null before views are
 * bound.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.Views;
import com.zenrovik.ads.internal.player.BasePlayerActivity;
import com.zenrovik.ads.internal.player.DynamicApiFactory;
import com.zenrovik.ads.internal.player.CountdownRunnable;
import com.zenrovik.ads.internal.player.GlobalLayoutListener;
import com.zenrovik.ads.internal.player.OverlayClickListener;
import com.zenrovik.ads.internal.player.DelayedViewRunnable;
import com.zenrovik.ads.internal.player.AgeVerifyDialog;
import com.zenrovik.ads.internal.image.CornerRadiusTag;

import java.lang.reflect.Field;

/**
 * Default full screen activity to show playable ads.
 */
public class PlayerActivity
        extends BasePlayerActivity implements View.OnClickListener, Player.EventListener {

    public static final String TAG = "PlayerActivity";

    /**
     * Campaign and event sink read from the "campaign" intent extra; null when the extra is absent
     * or unparceling failed, in which case onCreate finishes.
     */
    public ResourceApi resourceApi;

    /**
     * Whether the bottom panel is slid in; each tap on the video frame flips it.
     */
    public boolean bottomShown = false;
    /**
     * Volume restored when unmuting; keeps 0.5 unless updateVolumeState reads the player's own
     * volume.
     */
    public float savedVolume = 0.5f;
    public ImageView closeButton;
    public ImageView playIcon;
    public ImageView volumeButton;
    public ProgressBar progressBar;
    public ImageView privacyButton;
    public FrameLayout videoFrame;
    public FrameLayout bottomFrame;
    public ImageView endCardImage;
    public TextView mediaButton;
    /**
     * Layout variant from the "group" extra; 2 or 4 selects the extra bottom layout ids.
     */
    public int layoutGroup = 1;
    /**
     * Counter for countdownTask; showEndCard resets it to 5.
     */
    public int countdown;
    public boolean receiverRegistered = false;

    public final Runnable countdownTask = new CountdownRunnable(this);
    public final Runnable closeDelayTask = new DelayedViewRunnable(this);

    /**
     * Hands a downloaded APK parcel to resourceApi; only the "com.zenrovik.ads.ApkDownloaded"
     * action is acted on.
     */
    public final BroadcastReceiver apkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.zenrovik.ads.ApkDownloaded", intent.getAction())) {
                DynamicApi dynamicApi = DynamicApiFactory.getApi();
                if (dynamicApi == null) {
                    return;
                }
                try {
                    // The parcel's class belongs to the dynamic implementation, so unparceling
                    // needs its class loader; without a loaded implementation the broadcast is
                    // ignored.
                    intent.setExtrasClassLoader(dynamicApi.getClass().getClassLoader());
                    Parcelable parcelable = intent.getParcelableExtra("apk");
                    if (parcelable != null && resourceApi != null) {
                        resourceApi.launchAppInstaller(parcelable);
                    }
                } catch (Throwable throwable) {
                    // Any unparceling or installer failure is logged so the receiver never throws.
                    Log.printStackTrace(throwable);
                }
            }
        }
    };

    public static ImageView getCloseButton(PlayerActivity activity) {
        return activity.closeButton;
    }

    public static int getCountdown(PlayerActivity activity) {
        return activity.countdown;
    }

    /**
     * Post-decrement: with countdown 5 this returns 5 and leaves 4.
     */
    public static int decrementCountdown(PlayerActivity activity) {
        return activity.countdown--;
    }

    public static Runnable getCountdownTask(PlayerActivity activity) {
        return activity.countdownTask;
    }

    public static ResourceApi getResourceApi(PlayerActivity activity) {
        return activity.resourceApi;
    }

    public static FrameLayout getBottomFrame(PlayerActivity activity) {
        return activity.bottomFrame;
    }

    public static void slideBottomFrameView(PlayerActivity activity, boolean isShown, boolean isAnimated) {
        activity.slideBottomFrameView(isShown, isAnimated);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            DynamicApi dynamicApi = DynamicApiFactory.getApi();
            if (dynamicApi != null) {
                try {
                    // Must precede getParcelableExtra, or the campaign class from the dynamic
                    // implementation cannot be resolved.
                    intent.setExtrasClassLoader(dynamicApi.getClass().getClassLoader());
                    resourceApi = intent.getParcelableExtra("campaign");
                } catch (Throwable throwable) {
                    Log.printStackTrace(throwable);
                }
            }
        }
        // If the super call fails, mark the activity as called so the framework does not throw.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable throwable) {
            markActivityCalled();
            finish();
            return;
        }
        // Set before registering so onDestroy unregisters even when onCreate finishes early below.
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zenrovik.ads.ApkDownloaded");
        // RECEIVER_NOT_EXPORTED exists only from API 33 and limits delivery to broadcasts from
        // this app; before it, the manifest's signature permission, which only this app holds,
        // does.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(apkReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(apkReceiver, filter,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // Finishing here still runs onDestroy, which unregisters the receiver and reports the
        // close.
        if (resourceApi == null || !resourceApi.isPlayable()) {
            finish();
            return;
        }
        // Defaults to group 1, the standard layout, when there is no intent or extra.
        layoutGroup = intent == null ? 1 : intent.getIntExtra("group", 1);
        setContentView(R.layout.wudi_activity_plyer);
        bindViews();
        initPlayer(resourceApi);
        // Sent before the age check, so the start is reported even if the dialog then pauses
        // playback.
        resourceApi.dispatchPlayerStarted(this, getUserAgent());
        checkAgeAndShowDialog();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
        } catch (Throwable throwable) {
            // The rest of the cleanup still runs after a failing super call.
            markActivityCalled();
        }
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(apkReceiver);
        }
        if (closeButton != null) {
            // Stops a pending countdown or close-delay run from touching the activity after it is
            // destroyed.
            closeButton.removeCallbacks(countdownTask);
            closeButton.removeCallbacks(closeDelayTask);
        }
        if (resourceApi != null) {
            resourceApi.dispatchPlayerClosed();
        }
    }

    @Override
    public void prepareView() {
        // Only UI type 1 runs the base class's view preparation; every other type, or a missing
        // campaign, skips it.
        if (resourceApi == null || resourceApi.getUIType() != 1) {
            return;
        }

        super.prepareView();

    }

    @Override
    public String getUserAgent() {
        // Precondition: resourceApi is non-null; onCreate calls this only after that check.
        return Views.getUserAgent(resourceApi.getCacheWebView(this));
    }

    @Override
    public void onFirstFrameRendered(ExoPlayer player) {
        prepareView();
        // resumeOnReady comes from the base class and decides whether playback starts on its own.
        if (resumeOnReady) {
            player.setPlayWhenReady(true);
        }
        updateVolumeState(player);
        playIcon.setVisibility(View.GONE);
        if (resourceApi != null && resourceApi.getUIType() == 2) {
            // The play time is taken as seconds: a value of 5 posts the close delay after 5000 ms.
            long uiPlayTime = resourceApi.getUIPlayTime();
            closeButton.postDelayed(closeDelayTask, uiPlayTime * 1000L);
        }
    }

    @Override
    public void onProgressChanged(ExoPlayer player, int state, int duration) {
        progressBar.setVisibility(View.VISIBLE);
        // Max is set before progress, so the bar scales the position against the current duration.
        progressBar.setMax(duration);
        progressBar.setProgress(state);
    }

    @Override
    public void onPlaybackStarted(ExoPlayer player) {
        playIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlaybackEnded(ExoPlayer player) {
        playIcon.setVisibility(View.VISIBLE);
        super.onPlaybackEnded(player);
        showEndCard();
    }

    @Override
    public void onPlaybackReset(ExoPlayer player) {
        playIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlayerError(String message, boolean isTerminate) {
        if (resourceApi != null) {
            resourceApi.dispatchPlayerError(this, message, isTerminate);
        }
    }

    public boolean shouldShowClickOverlay() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the close button has been shown.
        if (closeButton.getVisibility() == View.VISIBLE) {
            onCloseRequested();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            onCloseRequested();
        } else if (view == volumeButton) {
            // Selected means muted: a muted button restores savedVolume, otherwise volume drops to
            // 0, and the selection then flips.
            boolean isMuted = volumeButton.isSelected();
            if (!isPlayerReleased()) {
                ExoPlayer player = getPlayer();
                if (player instanceof Player.AudioComponent) {
                    ((Player.AudioComponent) player).setVolume(isMuted ? savedVolume : 0);
                }
            }
            volumeButton.setSelected(!isMuted);
        } else if (view == videoFrame) {
            bottomShown = !bottomShown;
            slideBottomFrameView(bottomShown, true);
        } else if (view == mediaButton) {
            if (resourceApi != null) {
                // Only this button reports clicks; the video frame toggles the panel instead.
                resourceApi.dispatchPlayerClicked(this);
            }
        } else if (view == privacyButton) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.setData(Uri.parse("http://www.privacy.example/files/android/privacy_policy.html"));
            startActivity(intent);
        }
    }

    private void onCloseRequested() {
        // For UI type 2, closing a live player first runs the end-of-playback path to show the end
        // card instead of leaving.
        if (resourceApi != null && resourceApi.getUIType() == 2 && !isPlayerReleased()) {
            onPlaybackEnded(getPlayer());
        } else {
            finish();
        }
    }

    private void updateVolumeState(ExoPlayer player) {
        // Runs its body once: after the button becomes visible later calls do nothing, so
        // savedVolume holds the player's volume at the first frame.
        if (volumeButton.getVisibility() == View.GONE) {
            if (player instanceof Player.AudioComponent) {
                savedVolume = ((Player.AudioComponent) player).getVolume();
            }
            volumeButton.setVisibility(View.VISIBLE);
        }
    }

    private void showEndCard() {
        progressBar.setVisibility(View.GONE);
        privacyButton.setVisibility(View.VISIBLE);
        // End type 7 shows the campaign's end card in the cached WebView; any other type shows the
        // static image end card.
        if (isEndCardMode()) {
            WebView webView = null;
            if (resourceApi != null) {
                webView = resourceApi.getCacheWebView(this);
            }
            if (webView != null) {
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                ));
                webView.loadUrl(resourceApi.getUIEndCard());
                // Detached from any previous parent first, since a view can belong to only one
                // parent.
                Views.removeFromParent(webView);
                // Index 3 requires the frame to already hold at least three children.
                videoFrame.addView(webView, 3);
            }
            if (closeButton != null) {
                // Restarts the countdown at 5 and starts countdownTask on the close button's
                // queue.
                countdown = 5;
                closeButton.post(countdownTask);
            }
        } else {
            endCardImage.setVisibility(View.VISIBLE);
            mediaButton.setVisibility(View.VISIBLE);
            // Taps on the video frame stop toggling the panel once the image end card is shown.
            videoFrame.setOnClickListener(null);
            slideBottomFrameView(true, true);
            mediaButton.setOnClickListener(this);
            closeButton.setVisibility(View.VISIBLE);
        }
        if (resourceApi != null) {
            // Completion is reported in both end-card branches.
            resourceApi.dispatchPlayerCompleted(this);
        }
    }

    private void slideBottomFrameView(boolean isShown, boolean isAnimated) {
        // Uses measured sizes, so before layout both heights are 0 and the panel stays at y 0.
        int height = ((View) bottomFrame.getParent()).getMeasuredHeight();
        int childHeight  = bottomFrame.getMeasuredHeight();
        if (isAnimated) {
            ViewPropertyAnimator animator = bottomFrame.animate();
            // Cancelling first lets a new toggle replace a slide still running.
            animator.cancel();
            // Shown places the panel's bottom on the parent's bottom; hidden moves it just below,
            // e.g. parent 1920 and panel 300 give y 1620 or 1920.
            animator.y(isShown ? height - childHeight : height);
            animator.start();
        } else {
            bottomFrame.setY(isShown ? height - childHeight : height);
        }
    }

    public boolean isEndCardMode() {
        return resourceApi != null && resourceApi.getUIEndType() == 7;
    }

    private void markActivityCalled() {
        // Sets the private Activity.mCalled flag through reflection.
        try {
            Field field = Activity.class.getDeclaredField("mCalled");
            field.setAccessible(true);
            // Any failure, such as a missing field, is ignored and the flag stays unchanged.
            field.set(this, true);
        } catch (Throwable throwable) {
            // Ignored.
        }
    }

    private void bindViews() {
        closeButton = (ImageView) findViewById(R.id.img_close);
        // Close, volume, progress and privacy start hidden; later playback callbacks reveal them.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(this);
        playIcon = (ImageView) findViewById(R.id.img_play);
        playIcon.setVisibility(View.VISIBLE);
        volumeButton = (ImageView) findViewById(R.id.img_volume);
        volumeButton.setVisibility(View.GONE);
        volumeButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.my_progress);
        progressBar.setVisibility(View.GONE);
        privacyButton = (ImageView) findViewById(R.id.img_privacy);
        privacyButton.setVisibility(View.GONE);
        privacyButton.setOnClickListener(this);
        videoFrame = (FrameLayout) findViewById(R.id.frame);
        // The extra layout uses its own ids for the bottom panel, icon, title, description and
        // button, and zeroes the image's bottom margin.
        boolean isExtraLayout = hasExtraLayout();
        bottomFrame = (FrameLayout) findViewById(isExtraLayout
                ? R.id.frame_extra_bottom : R.id.frame_bottom);
        videoFrame.setOnClickListener(this);
        endCardImage = (ImageView) findViewById(R.id.img_main);
        if (isExtraLayout) {
            ((ViewGroup.MarginLayoutParams) endCardImage.getLayoutParams()).bottomMargin = 0;
        }
        resourceApi.loadImage(endCardImage, resourceApi.getUIEndCard());
        ImageView icon = (ImageView) findViewById(isExtraLayout
                ? R.id.img_extra_icon : R.id.img_icon);
        // Tagged before loading with an 8 dp corner radius.
        icon.setTag(new CornerRadiusTag(Views.dp2px(this, 8)));
        resourceApi.loadImage(icon, resourceApi.getUIIcon());
        ((TextView) findViewById(isExtraLayout
                ? R.id.tv_extra_title : R.id.tv_title)).setText(resourceApi.getUITitle());
        ((TextView) findViewById(isExtraLayout
                ? R.id.tv_extra_desc : R.id.tv_desc)).setText(resourceApi.getUIDescription());
        mediaButton = (TextView) findViewById(isExtraLayout
                ? R.id.btn_extra_media : R.id.btn_media);
        mediaButton.setText(resourceApi.getUIButtonText());
        mediaButton.setOnClickListener(this);
        // Listener is added after the panel is bound; it receives this activity.
        bottomFrame.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));

        // Transparent overlay inside the video frame that takes the clicks.
        if (shouldShowClickOverlay()) {
            FrameLayout overlay = new FrameLayout(this);
            overlay.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            videoFrame.addView(overlay, 3);
            overlay.setOnClickListener(new OverlayClickListener(this));
        }
    }

    public boolean hasExtraLayout() {
        // Groups 2 and 4 use the extra layout; 1, 3 and others use the standard one.
        return layoutGroup == 2 || layoutGroup == 4;
    }

    private void checkAgeAndShowDialog() {
        if (!resourceApi.isAgeCollected()) {
            // Playback is paused until the dialog is answered, and runs on when the age is already
            // collected.
            pausePlayer();
            new AgeVerifyDialog(this, this).show();
        }
    }

    private void reportAgeCollected(boolean isOverAge) {
        if (resourceApi != null) {
            resourceApi.reportAge(isOverAge);
        }
    }

    public static void reportAge(PlayerActivity activity, boolean isOverAge) {
        // Ignores the answer when there is no campaign.
        if (activity.resourceApi != null) {
            activity.resourceApi.reportAge(isOverAge);
        }
    }

}
