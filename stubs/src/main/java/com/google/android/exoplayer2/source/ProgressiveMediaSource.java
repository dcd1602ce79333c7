/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.r;

public final class ProgressiveMediaSource extends l {

    ProgressiveMediaSource(Uri uri) {
        super(uri);
    }

    public static final class a {

        public a(r dataSourceFactory) {
        }

        public ProgressiveMediaSource a(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}
