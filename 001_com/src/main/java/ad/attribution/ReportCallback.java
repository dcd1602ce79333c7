/*
 * Turns OkHttp's asynchronous result into one notification for the global listener and one for the
 * per-call listener. Both get the same label, flag and content.
 */
package ad.attribution;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

class ReportCallback implements Callback {

    private final ResultListener listener;
    private final String label;

    ReportCallback(String label, ResultListener listener) {
        this.label = label;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Attribution.notifyGlobal(label, false, "");
        Attribution.notifyListener(listener, label, false, "");
        try {
            Log.e("WudiAttribution", call.request().url().toString());
        } catch (Throwable ignored) { }
        e.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        boolean successful = false;
        String content = "";
        // try-with-resources closes the body on every path. A non-2xx status or a missing body
        // reports false with empty content. If body.string() throws, finally still reports false,
        // and the exception then goes on to OkHttp.
        try (ResponseBody body = response.body()) {

            // Successful only once the whole body is read.
            if (body != null && response.isSuccessful()) {
                content = body.string();
                successful = true;
            }
        } finally {

            Attribution.notifyGlobal(label, successful, content);
            Attribution.notifyListener(listener, label, successful, content);
        }
    }
}
