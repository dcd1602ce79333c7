/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves: only what the SDK
 * calls, under the library's names.
 */
package com.google.android.exoplayer2;

public final class PlaybackParameters {

    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
