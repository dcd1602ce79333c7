/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2;

/** Playback parameters: a is the speed. */
public final class n0 {

    public final float a;

    public n0(float speed) {
        this.a = speed;
    }
}
