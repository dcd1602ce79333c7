/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves: only what the SDK
 * calls, under the library's names.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player. Preparing a local file goes buffering, then ready, on the main looper; a missing
 * file gives a source error. While ready and asked to play, the position runs on the looper's
 * clock to DURATION_MS, and playback ends.
 */
public class SimpleExoPlayer implements ExoPlayer, Player.AudioComponent {

    /** Every file plays for this long. */
    public static final long DURATION_MS = 15000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long duration = C.TIME_UNSET;
    private long position;
    private long startedAt;
    private float volume = 1f;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_BUFFERING);
                // Only the URI's path is read, as a local file; the library also plays network and
                // content URIs, which here end in a source error unless the path names an existing
                // file.
                final File file = new File(String.valueOf(mediaSource.uri.getPath()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file.isFile()) {
                            // Each existing file gets a fixed 15-second duration, whatever it
                            // holds; the library takes the duration from the media itself and
                            // fails on content it can't parse.
                            duration = DURATION_MS;
                            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                                listener.onTimelineChanged(new Timeline(), 0);
                            }
                            setState(STATE_READY);
                        } else {
                            state = STATE_IDLE;
                            ExoPlaybackException error = ExoPlaybackException.createForSource(
                                    new FileNotFoundException(file.getPath()));
                            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                                listener.onPlayerError(error);
                            }
                        }
                    }
                });
            }
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        position = getCurrentPosition();
        state = STATE_IDLE;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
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
        if (!isPlaying()) {
            return position;
        }
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public boolean isPlaying() {
        return state == STATE_READY && playWhenReady;
    }

    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(1f);
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    private void setState(int state) {
        position = getCurrentPosition();
        this.state = state;
        updateClock();
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /** Starts or stops the clock that ends playback. */
    private void updateClock() {
        handler.removeCallbacks(end);
        if (isPlaying()) {
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(end, duration - position);
        }
    }

    public static final class Builder {

        /**
         * The context is ignored here; the library's builder uses it to build the player's
         * renderers and other parts.
         */
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }
}
