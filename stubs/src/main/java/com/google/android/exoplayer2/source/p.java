/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves. The SDK names its
 * classes by two obfuscated maps; this serves only what the SDK calls, under both names.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.r;

/** The older media source, for players without ProgressiveMediaSource. */
public final class p extends l {

    p(Uri uri) {
        super(uri);
    }

    public static final class b {

        public b(r dataSourceFactory) {
        }

        public p a(Uri uri) {
            return new p(uri);
        }
    }
}
