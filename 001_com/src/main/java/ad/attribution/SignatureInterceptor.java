/*
 * Signs every request that passes through OkHttp. A GET gets timestamp, bundle_id and nonce added
 * to its query, and a form POST gets them added to its body. The parameters are then sorted by
 * name and joined as key=value with & between them, app_key=<key> is appended, the secret is added
 * at the end, and the result is hashed to an uppercase MD5. app_key and signature are appended
 * last. Any signing failure sends the request unsigned.
 */
package ad.attribution;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.zenrovik.attribution.NonceGenerator;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class SignatureInterceptor implements Interceptor, Comparator<String> {

    private final String secret;
    private final String appKey;

    SignatureInterceptor(String appKey, String secretKey) {

        this.appKey = appKey;
        this.secret = secretKey;
    }

    /**
     * For example, query a=1 and b=x give the string a=1&b=x&app_key=K plus the secret before
     * hashing, with the added timestamp, bundle_id and nonce sorted in among them.
     */
    private HttpUrl signUrl(HttpUrl url) throws Throwable {

        HttpUrl newUrl = url.newBuilder()
            .addQueryParameter("timestamp", String.valueOf(SdkUtils.currentTimeSeconds()))
            .addQueryParameter("bundle_id", SdkUtils.getPackageName())
            .addQueryParameter("nonce", NonceGenerator.generate())
            .build();

        List<String> keyList = new ArrayList<>(newUrl.queryParameterNames());
        Collections.sort(keyList, this);

        // app_key is always placed last, outside the sorted order, and its value is not
        // URL-encoded.
        keyList.add("app_key");

        StringBuilder sb = new StringBuilder();
        int size = keyList.size();
        for (int i = 0; i < size; i++) {

            String key = keyList.get(i);
            if (TextUtils.equals(key, "app_key")) {
                sb.append(key);
                sb.append("=");
                sb.append(appKey);
            } else {
                // queryParameter returns the first value of a repeated name, and sorting puts that
                // name into the list once per occurrence.
                String val = newUrl.queryParameter(key);
                if (val == null) {
                    continue;
                }

                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(val, "UTF-8"));
            }

            if (i != size - 1) {
                sb.append("&");
            }
        }

        String signature = SdkUtils.md5(sb.toString() + secret).toUpperCase();

        return newUrl.newBuilder()
            .addQueryParameter("app_key", appKey)
            .addQueryParameter("signature", signature)
            .build();
    }

    /**
     * Copies the original pairs in encoded form and adds the three extra fields. It then signs
     * over the decoded values, re-encoded with URLEncoder. A repeated name is signed once per
     * occurrence with the last value, because the map keeps only that value.
     */
    private FormBody signForm(FormBody body) throws Throwable {

        FormBody.Builder fb = new FormBody.Builder();

        for (int i = 0; i < body.size(); i++) {
            String key = body.encodedName(i);
            String val = body.encodedValue(i);

            fb.addEncoded(key, val);
        }

        fb.add("timestamp", String.valueOf(SdkUtils.currentTimeSeconds()));
        fb.add("bundle_id", SdkUtils.getPackageName());
        fb.add("nonce", NonceGenerator.generate());

        FormBody newBody = fb.build();

        List<String> keyList = new ArrayList<>();
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < newBody.size(); i++) {

            String key = newBody.name(i);

            keyList.add(key);

            String val = newBody.value(i);
            values.put(key, val);
        }

        Collections.sort(keyList, this);

        keyList.add("app_key");

        StringBuilder sb = new StringBuilder();
        int size = keyList.size();
        for (int i = 0; i < size; i++) {

            String key = keyList.get(i);
            if (TextUtils.equals(key, "app_key")) {
                sb.append(key);
                sb.append("=");
                sb.append(appKey);
            } else {
                String val = values.get(key);
                if (val == null) {
                    continue;
                }

                sb.append(key);
                sb.append("=");
                sb.append(URLEncoder.encode(val, "UTF-8"));
            }

            if (i != size - 1) {
                sb.append("&");
            }
        }

        String signature = SdkUtils.md5(sb.toString() + secret).toUpperCase();

        // app_key and signature go into the builder after the hash is computed, so signature
        // itself is never part of the signed string.
        fb.add("app_key", appKey);
        fb.add("signature", signature);

        return fb.build();
    }

    /**
     * Compares UTF-16 chars one by one, and a prefix sorts before its longer string, so ab comes
     * before abc. It returns only -1, 0 or 1, and 0 if either argument is null.
     */
    @Override
    public int compare(String o1, String o2) {
        try {
            int len1 = o1.length();
            int len2 = o2.length();
            int lim = Math.min(len1, len2);

            int k = 0;
            while (k < lim) {
                char c1 = o1.charAt(k);
                char c2 = o2.charAt(k);
                if (c1 < c2) {
                    return -1;
                } else if (c1 > c2) {
                    return 1;
                }
                k++;
            }

            return len1 > lim ? 1 : (len2 > lim ? -1 : 0);

        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Only GET requests and POST requests whose body is a FormBody are signed. Other methods and
     * body types, and any request whose signing throws, are sent unchanged.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        String method = request.method();

        if ("GET".equalsIgnoreCase(method)) {
            try {
                HttpUrl old = request.url();
                HttpUrl signed = signUrl(old);
                request = request.newBuilder().url(signed).build();
            } catch (Throwable ignored) {
            }
        } else if ("POST".equalsIgnoreCase(method)) {

            RequestBody body = request.body();
            if (body instanceof FormBody) {

                try {
                    FormBody newBody = signForm((FormBody) body);
                    request = request.newBuilder().post(newBody).build();
                } catch (Throwable ignored) {
                }
            }
        }

        return chain.proceed(request);
    }
}
