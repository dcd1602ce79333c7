/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.l;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player. Preparing a local file goes buffering, then ready, on the main looper; a missing
 * file gives a source error. While ready and asked to play, the position runs on the looper's
 * clock to DURATION_MS, and playback ends.
 */
public class z0 implements b0, z.a_2 {

    /** Every file plays for this long. */
    public static final long DURATION_MS = 15000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<p0.b> listeners = new ArrayList<>();
    private int state = 1;
    private boolean playWhenReady;
    private long duration = -9223372036854775807L;
    private long position;
    private long startedAt;
    private float volume = 1f;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(4);
        }
    };

    z0() {
    }

    public void o(p0.b listener) {
        listeners.add(listener);
    }

    public void u0(final l mediaSource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(2);
                final File file = new File(String.valueOf(mediaSource.uri.getPath()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file.isFile()) {
                            duration = DURATION_MS;
                            for (p0.b listener : new ArrayList<>(listeners)) {
                                listener.onTimelineChanged(new a1(), 0);
                            }
                            setState(3);
                        } else {
                            state = 1;
                            a0 error = new a0(0, new FileNotFoundException(file.getPath()));
                            for (p0.b listener : new ArrayList<>(listeners)) {
                                listener.onPlayerError(error);
                            }
                        }
                    }
                });
            }
        });
    }

    public void w0() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        position = getCurrentPosition();
        state = 1;
    }

    @Override
    public void a(boolean playWhenReady) {
        w(playWhenReady);
    }

    @Override
    public void w(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            position = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            updateClock();
        }
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (!h()) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public boolean h() {
        return state == 3 && playWhenReady;
    }

    public n0 d() {
        return new n0(1f);
    }

    @Override
    public float a() {
        return volume;
    }

    @Override
    public void a(float volume) {
        this.volume = volume;
    }

    private void setState(int state) {
        position = getCurrentPosition();
        this.state = state;
        updateClock();
        for (p0.b listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Starts or stops the clock that ends playback. */
    private void updateClock() {
        handler.removeCallbacks(end);
        if (h()) {
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(end, duration - position);
        }
    }

    public static final class b {

        public b(Context context) {
        }

        public z0 a() {
            return new z0();
        }
    }
}
