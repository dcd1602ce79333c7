/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.g_2;

public interface p0 {

    /** The player's listener; playback states are 1 idle, 2 buffering, 3 ready, 4 ended. */
    interface b {

        void onTimelineChanged(a1 timeline, int reason);

        void onTimelineChanged(a1 timeline, Object manifest, int reason);

        void onTracksChanged(TrackGroupArray trackGroups, g_2 trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason);

        void onIsPlayingChanged(boolean isPlaying);

        void onRepeatModeChanged(int repeatMode);

        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        void onPlayerError(a0 error);

        void onPositionDiscontinuity(int reason);

        void onPlaybackParametersChanged(n0 playbackParameters);

        void onSeekProcessed();
    }
}
