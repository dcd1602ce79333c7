/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves: only what the SDK
 * calls, under the library's names.
 */
package com.google.android.exoplayer2;

/** The timeline: one window, for the one file played. */
public final class Timeline {

    public int getWindowCount() {
        return 1;
    }

    public Window getWindow(int windowIndex, Window window) {
        return window;
    }

    public static final class Window {

        public Object manifest;
    }
}
