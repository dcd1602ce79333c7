/*
 * Stand-in for the player library (ExoPlayer), which no registry here serves: only what the SDK
 * calls, under the library's names.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

/** A media source: the URI it plays. */
public class MediaSource {

    public final Uri uri;

    MediaSource(Uri uri) {
        this.uri = uri;
    }
}
