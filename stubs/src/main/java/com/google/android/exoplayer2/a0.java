/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2;

/** A playback error; type 0 is a source error, 4 out of memory. */
public final class a0 extends Exception {

    public final int a;

    public a0(int type, Throwable cause) {
        super(cause);
        this.a = type;
    }
}
