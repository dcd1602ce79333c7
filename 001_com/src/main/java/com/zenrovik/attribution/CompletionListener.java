/*
 * Callback run once on a looper thread when init finishes.
 */
package com.zenrovik.attribution;

public interface CompletionListener {
    /**
     * callback
     */
    void onComplete();
}
