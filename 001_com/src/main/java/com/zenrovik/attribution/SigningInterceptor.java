/*
 * OkHttp interceptor that signs each GET query or POST form before it is sent. It adds timestamp,
 * bundle_id and nonce, sorts the parameter names with compareStrings, and appends app_key=<key>
 * last. It then joins the pairs as "name=URL-encoded value" with "&", appends the secret with no
 * separator, and MD5-hashes the result to uppercase hex. app_key and that signature are then added
 * to the outgoing request.
 */
package com.zenrovik.attribution;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SigningInterceptor implements Comparator<String>, Interceptor {
    private final String appKey;
    private final String secret;

    @Override
    public int compare(String s1, String s2) {
        return compareStrings(s1, s2);
    }

    SigningInterceptor(String appKey, String secret) {
        this.appKey = appKey;
        this.secret = secret;
    }

    /**
     * For a query with key=x the signed names are bundle_id, key, nonce, timestamp and then
     * app_key.
     */
    private HttpUrl signUrl(HttpUrl url) throws Throwable {
        url = url.newBuilder()
                .addQueryParameter("timestamp", String.valueOf(AttributionUtils.getUnixTime()))
                .addQueryParameter("bundle_id", AttributionUtils.getPackageName())
                .addQueryParameter("nonce", NonceGenerator.generate()).build();

        List<String> keys = new ArrayList<>(url.queryParameterNames());
        Collections.sort(keys, this);
        // app_key is added after sorting, so it always comes last in the signed string and never
        // takes part in the ordering.
        keys.add("app_key");

        final StringBuilder toSign = new StringBuilder();
        for (int i = 0, length = keys.size(); i < length; ++i) {
            String key = keys.get(i);
            if (TextUtils.equals(key, "app_key")) {
                toSign.append(key).append("=").append(appKey);
            } else {
                String v = url.queryParameter(key);
                // A name present without a value is left out of the signed string.
                if (v == null) continue;
                toSign.append(key).append("=").append(URLEncoder.encode(v, "UTF-8"));
            }
            if (i != length - 1) toSign.append("&");
        }

        // The secret only goes into the hash and is never sent.
        final String hashed = AttributionUtils.md5(toSign.toString() + secret).toUpperCase();
        return url.newBuilder()
                .addQueryParameter("app_key", appKey)
                .addQueryParameter("signature", hashed)
                .build();
    }

    /**
     * The builder is reused through to the return, so the timestamp, bundle_id and nonce that were
     * signed are exactly the ones sent.
     */
    private FormBody signFormBody(FormBody fb) throws Throwable {
        final FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0, size = fb.size(); i < size; ++i) {
            // Copying the already encoded pairs keeps the original fields byte for byte without
            // encoding them twice.
            builder.addEncoded(fb.encodedName(i), fb.encodedValue(i));
        }
        fb = builder
                .add("timestamp", String.valueOf(AttributionUtils.getUnixTime()))
                .add("bundle_id", AttributionUtils.getPackageName())
                .add("nonce", NonceGenerator.generate())
                .build();

        // The login form sorts to af_id, bundle_id, idfa, nonce, timestamp, timezone, version and
        // then app_key. A repeated name is listed twice, both times with its last value.
        final List<String> keys = new ArrayList<>();
        final Map<String, String> values = new HashMap<>();
        for (int i = 0, size = fb.size(); i < size; ++i) {
            String name = fb.name(i);
            keys.add(name);
            values.put(name, fb.value(i));
        }

        Collections.sort(keys, this);
        keys.add("app_key");

        final StringBuilder toSign = new StringBuilder();
        for (int i = 0, length = keys.size(); i < length; ++i) {
            String v, key = keys.get(i);
            if (TextUtils.equals(key, "app_key")) {
                toSign.append(key).append("=").append(appKey);
            } else {
                if ((v = values.get(key)) == null) continue;
                // Values are URL-encoded for signing even though the form sends them with its own
                // encoding.
                toSign.append(key).append("=").append(URLEncoder.encode(v, "UTF-8"));
            }
            if (i != length - 1) toSign.append("&");
        }

        final String hashed = AttributionUtils.md5(toSign.toString() + secret).toUpperCase();
        return builder.add("app_key", appKey).add("signature", hashed).build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Only GET requests and POSTs with a form body are signed; any error while signing sends
        // the original request unchanged.
        Request request = chain.request();
        String method = request.method();

        if ("GET".equalsIgnoreCase(method)) {
            try {
                HttpUrl newUrl = signUrl(request.url());
                request = request.newBuilder().url(newUrl).build();
            } catch (Throwable ignored) {
            }
        } else if ("POST".equalsIgnoreCase(method)) {
            RequestBody body = request.body();
            if (body instanceof FormBody) {
                try {
                    FormBody newBody = signFormBody((FormBody) body);
                    request = request.newBuilder().post(newBody).build();
                } catch (Throwable ignored) {
                }
            }
        }

        return chain.proceed(request);
    }

    /**
     * like str_cmp in c/c++
     */
    public int compareStrings(String sA, String sB) {
        // Compares UTF-16 chars one by one and returns only -1, 0 or 1. A shorter string that is a
        // prefix comes first, so "key" sorts before "keys". Any exception, such as a null
        // argument, counts as equal.
        final int minLen;
        try {
            minLen = Math.min(sA.length(), sB.length());
            int i = 0;
            while (i < minLen) {   // 判断最短长度以内的
                char ca = sA.charAt(i);
                char cb = sB.charAt(i);
                if (ca < cb) {
                    return -1;
                } else if (ca > cb) {
                    return 1;
                }
                i++;
            }
            // 判断超出最短长度后面的内容
            if (sA.length() > minLen) {
                return 1;
            } else if (sB.length() > minLen) {
                return -1;
            } else {
                return 0;
            }
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
