/*
 * OkHttp callback that turns each finished request into one result for two listeners: the global
 * one set on Attribution and the one given to that call. Both get the same tag, success flag and
 * body, always posted through Attribution's handler.
 */
package com.zenrovik.attribution;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ReportCallback implements Callback {

    private final String tag;
    private final ResultListener listener;

    ReportCallback(String tag, ResultListener listener) {
        this.tag = tag;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure reports false with an empty body before logging the URL and stack
        // trace.
        Attribution.dispatchResult(tag, false, "");
        Attribution.notifyListener(listener, tag, false, "");
        try {
            Log.e("WudiAttribution", call.request().url().toString());
        } catch (Throwable ignored) {}
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        boolean success = false;
        String body = "";
        // try-with-resources closes the body even when it is not read, for example on a 404.
        try (ResponseBody rb = response.body()) {
            // Success only once the whole body is read.
            if (rb != null && response.isSuccessful()) {
                // If reading throws, success stays false and body stays "", and the finally block
                // still reports that.
                body = rb.string();
                success = true;
            }
        } finally {
            Attribution.dispatchResult(tag, success, body);
            Attribution.notifyListener(listener, tag, success, body);
        }
    }
}
