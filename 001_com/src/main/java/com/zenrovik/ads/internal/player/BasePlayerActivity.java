/*
 * Wraps one ExoPlayer shown in a controller-less PlayerView. initPlayer builds and prepares the
 * media source. onPlayerStateChanged then maps IDLE, BUFFERING, READY and ENDED to
 * onPlaybackReset, onPlaybackStarted, onFirstFrameRendered and onPlaybackEnded; errors also end
 * playback. Three flags shared by these paths govern playback: visible (onHidden and onShown),
 * resumeOnReady (pausePlayer and resumePlayback) and released (set once by release). Progress is
 * polled by one ProgressUpdateRunnable posted on the player view; updateProgress reschedules it,
 * and it is removed when playback ends or the activity is destroyed.
 */
package com.zenrovik.ads.internal.player;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenrovik.ads.R;
import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.model.UICampaign;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plays one ad video without on-screen controls. It reports progress, state and errors through
 * hooks that do nothing here.
 */
public class BasePlayerActivity extends Activity implements Player.EventListener {
    /**
     * Floor and ceiling for the delay while playing: a tick is never posted sooner than 200 ms or
     * later than 1000 ms.
     */
    public static final int MIN_UPDATE_INTERVAL_MS = 200;
    public static final long UPDATE_INTERVAL_MS = 1000L;

    /**
     * Created in initPlayer and kept after release; pausePlayer and resumePlayback check released
     * before using it.
     */
    public SimpleExoPlayer player;
    public PlayerView playerView;
    /**
     * elapsedRealtime taken right after prepare; onPlayerError measures against it.
     */
    public long startTimeMs;
    /**
     * Starts true so the first READY begins playback with no resume call; pausePlayer clears it
     * and resumePlayback sets it again.
     */
    public boolean resumeOnReady = true;

    /**
     * While false, onResume does not restart playback; only onShown sets it back.
     */
    public boolean visible = true;
    /**
     * Goes from false to true once and never back, so release runs once.
     */
    public boolean released = false;

    /**
     * A single instance, so removeCallbacks with it cancels whatever tick is pending.
     */
    public final Runnable progressRunnable = new ProgressUpdateRunnable(this);

    /**
     * ExoPlayer reports an unknown duration as C.TIME_UNSET; mapping the sentinels to 0 keeps the
     * int cast from turning them into arbitrary values.
     */
    private int toInt(long value) {
        // unset time and Long.MIN_VALUE both count as zero
        if (value == C.TIME_UNSET || value == Long.MIN_VALUE) {
            return 0;
        }
        return (int) value;
    }

    /**
     * Looks the class up by name at runtime and returns null when it is absent, so initPlayer
     * falls back to the other source factory.
     */
    public static Class getProgressiveMediaSourceClass() {
        Class clazz;
        try {
            // Catching Throwable also covers linkage errors; each failure is logged, on every
            // call.
            clazz = Class.forName("com.google.android.exoplayer2.source.ProgressiveMediaSource");
        } catch (Throwable e) {
            Log.printStackTrace(e);
            clazz = null;
        }
        return clazz;
    }

    public ExoPlayer getPlayer() {
        return this.player;
    }

    public void onPlaybackStarted(ExoPlayer player) {
    }

    public void onProgressChanged(ExoPlayer player, int position, int duration) {
    }

    /**
     * Must run after the layout holding player_view is set, since the view is looked up here.
     * Records startTimeMs, which onPlayerError uses to tell early failures from late ones.
     */
    public void initPlayer(UICampaign targetCampaign) {
        this.player = new SimpleExoPlayer.Builder(this).build();
        this.playerView = (PlayerView) findViewById(R.id.player_view);
        this.playerView.setUseController(false);
        this.playerView.setPlayer(this.player);
        // The user agent from getUserAgent is the one sent by network sources this factory
        // creates.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, getUserAgent());
        MediaSource mediaSource;
        if (getProgressiveMediaSourceClass() != null) {
            // getUIPlayUrl gives a local path; a bare path parses to a Uri without a scheme, which
            // the default data source reads as a local file.
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(targetCampaign.getUIPlayUrl()));
        } else {
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(targetCampaign.getUIPlayUrl()));
        }
        // Added before prepare so the first change to BUFFERING reaches onPlayerStateChanged.
        this.player.addListener(this);
        this.player.prepare(mediaSource);
        this.startTimeMs = SystemClock.elapsedRealtime();
    }

    /**
     * Receives the JSON built by onPlayerError(ExoPlaybackException), after playback has already
     * ended.
     */
    public void onPlayerError(String playError, boolean isSystemIdle) {
    }

    /**
     * Pushes a final progress update before release. The runnable is then removed so no update
     * runs after the view is hidden.
     */
    public void onPlaybackEnded(ExoPlayer player) {
        // updateProgress may itself post a tick, for example when an error arrives while
        // BUFFERING; the removeCallbacks below cancels that tick too.
        updateProgress();
        release();
        if (this.playerView != null) {
            this.playerView.setVisibility(View.GONE);
            this.playerView.removeCallbacks(this.progressRunnable);
        }
    }

    public void prepareView() {
    }

    /**
     * The user agent that the data source sends.
     */
    public String getUserAgent() {
        // Combines the name wudiads with the app's version name and the Android release, as
        // ExoPlayer's Util.getUserAgent does.
        return Util.getUserAgent(this, "wudiads");
    }

    public String getAdSource() {
        return "";
    }

    public void onPlaybackReset(ExoPlayer player) {
    }

    /**
     * Runs on every entry to READY, such as after a rebuffer, not only on the first frame; a
     * cleared resumeOnReady keeps a paused or hidden screen paused.
     */
    public void onFirstFrameRendered(ExoPlayer player) {
        updateProgress();
        if (this.resumeOnReady) {
            player.setPlayWhenReady(true);
        }
    }

    public boolean isPlayerReleased() {
        return this.released;
    }

    /**
     * Clears resumeOnReady so a later onFirstFrameRendered does not restart playback. Does nothing
     * once released, and leaves an ended player alone.
     */
    public void pausePlayer() {
        if (this.released) {
            return;
        }
        this.resumeOnReady = false;
        if (getPlayer() != null && getPlayer().getPlaybackState() != Player.STATE_ENDED) {
            getPlayer().setPlayWhenReady(false);
        }
    }

    public void onHidden() {
        // Visibility is kept apart from resumeOnReady so that a later onResume cannot restart
        // playback while hidden.
        this.visible = false;
        pausePlayer();
    }

    public void release() {
        if (this.released) {
            return;
        }
        this.released = true;
        if (this.player != null) {
            this.player.release();
        }
    }

    /**
     * Resumes only when the activity is both visible and not released. onHidden and onShown toggle
     * visibility independently of onPause and onResume.
     */
    public void resumePlayback() {
        if (!this.visible) {
            return;
        }
        if (this.released) {
            return;
        }
        this.resumeOnReady = true;
        // Reports the position at once; play has not been requested yet, so any tick it posts is
        // the 1000 ms one.
        updateProgress();
        if (getPlayer() != null && getPlayer().getPlaybackState() != Player.STATE_ENDED) {
            getPlayer().setPlayWhenReady(true);
        }
    }

    public void onShown() {
        // Resumes even if onPause ran in between, since resumePlayback checks only visible and
        // released.
        this.visible = true;
        resumePlayback();
    }

    /**
     * Reports position clamped to duration and reschedules itself. An unknown duration counts as
     * zero and keeps polling. Once position reaches a nonzero duration, polling stops.
     */
    public void updateProgress() {
        // Nothing is polled before initPlayer has bound the view.
        if (this.playerView == null) {
            return;
        }
        long duration = this.player.getDuration();
        long position = this.player.getCurrentPosition();
        int intDuration = toInt(duration);
        // Example: position 15020 with duration 15000 reports 15000; being equal and nonzero, no
        // tick is posted.
        int intPosition = Math.min(toInt(position), intDuration);
        onProgressChanged(this.player, intPosition, intDuration);
        // The pending tick is always dropped first, so at most one is queued.
        this.playerView.removeCallbacks(this.progressRunnable);
        if (intDuration != intPosition || intDuration == 0) {
            int playbackState;
            if (this.player == null) {
                playbackState = Player.STATE_IDLE;
            } else {
                playbackState = this.player.getPlaybackState();
            }
            if (playbackState == Player.STATE_READY && this.player.isPlaying()) {
                // Waits until the next whole second of position: at 2300 ms the next tick is 700
                // ms away. At 1.5x speed that becomes 466 ms of wall time. The result is then
                // passed to Util.constrainValue together with both interval constants.
                long delayMs = Math.min(UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS - (position % UPDATE_INTERVAL_MS));
                float playbackSpeed = this.player.getPlaybackParameters().speed;
                if (playbackSpeed > 0.0f) {
                    delayMs = (long) (((float) delayMs) / playbackSpeed);
                } else {
                    delayMs = UPDATE_INTERVAL_MS;
                }
                // Example: position 2950 gives 50 ms, raised to 200; speed 0.5 turns 700 ms into
                // 1400, cut to 1000.
                this.playerView.postDelayed(this.progressRunnable, Util.constrainValue(delayMs, (long) MIN_UPDATE_INTERVAL_MS, UPDATE_INTERVAL_MS));
                return;
            } else if (playbackState != Player.STATE_ENDED && playbackState != Player.STATE_IDLE) {
                // Reached while BUFFERING and while READY but paused, so a paused player is still
                // polled once per second.
                this.playerView.postDelayed(this.progressRunnable, UPDATE_INTERVAL_MS);
                return;
            } else {
                // IDLE and ENDED post nothing, so polling stops until another event calls
                // updateProgress.
                return;
            }
        }
    }

    /**
     * release is guarded by the released flag, so reaching it again after onPlaybackEnded does
     * nothing.
     */
    @Override
    public void onDestroy() {
        release();
        if (this.playerView != null) {
            // Drops a pending tick so it cannot reach the released player after destroy.
            this.playerView.removeCallbacks(this.progressRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // visible is left untouched here, so onResume can restart playback unless the screen has
        // been hidden.
        pausePlayer();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    /**
     * Ends playback and reports JSON with "type" and, when present, "error". isSystemIdle is true
     * only for a non-null error whose type is not TYPE_OUT_OF_MEMORY, arriving within 3000 ms of initPlayer.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // An error ends playback first, with a final progress report, release and a hidden view,
        // before the hook hears of it.
        onPlaybackEnded(this.player);
        boolean isSystemIdle = true;
        // Example: a TYPE_SOURCE error 1200 ms after initPlayer gives true; the same error at 3500
        // ms, or an out-of-memory error at any time, gives false.
        if ((error == null || error.type == ExoPlaybackException.TYPE_OUT_OF_MEMORY) || SystemClock.elapsedRealtime() - this.startTimeMs > 3000) {
            isSystemIdle = false;
        }
        try {
            Map<String, Object> map = new HashMap<>();
            // The type is stored as text, e.g. {"type":"0",...} for a source error, or "null" when
            // there is no error.
            map.put("type", String.valueOf(error == null ? "null" : error.type));
            if (error != null) {
                map.put("error", IOUtils.getStackTraceString(error));
            }
            onPlayerError(new JSONObject(map).toString(), isSystemIdle);
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // BUFFERING and READY can each recur within one playback, so onPlaybackStarted and
        // onFirstFrameRendered may run more than once.
        switch (playbackState) {
            case Player.STATE_IDLE:
                onPlaybackReset(this.player);
                return;
            case Player.STATE_BUFFERING:
                onPlaybackStarted(this.player);
                return;
            case Player.STATE_READY:
                onFirstFrameRendered(this.player);
                return;
            case Player.STATE_ENDED:
                onPlaybackEnded(this.player);
                return;
            default:
                return;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // A seek or jump changes the position, so progress is reported at once and the tick
        // realigned.
        updateProgress();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onResume() {
        super.onResume();
        resumePlayback();
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Passes on the single window's manifest, or null when the timeline has zero or several
        // windows; both forms end in updateProgress.
        onTimelineChanged(timeline, timeline.getWindowCount() == 1 ? timeline.getWindow(0, new Timeline.Window()).manifest : null, reason);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        updateProgress();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }
}
