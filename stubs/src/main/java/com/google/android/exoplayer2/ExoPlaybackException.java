/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves: only what the SDK
 * calls, under the library's names.
 */
package com.google.android.exoplayer2;

import java.io.IOException;

/** A playback error and its type. */
public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_OUT_OF_MEMORY = 4;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }
}
