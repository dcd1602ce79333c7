/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2;

/** The timeline: one window, for the one file played. */
public final class a1 {

    public int p() {
        return 1;
    }

    public c n(int windowIndex, c window) {
        return window;
    }

    public static final class c {

        public Object c;
    }
}
