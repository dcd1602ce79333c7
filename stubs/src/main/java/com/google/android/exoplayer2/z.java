/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2;

public interface z {

    /** The player's volume. */
    interface a_2 {

        float a();

        void a(float volume);
    }

    /** The player's listener, under the other map's name. */
    interface b_2 extends p0.b {
    }
}
