/*
 * OkHttp interceptor that signs GET and form POST requests, plus the String comparator used for
 * that signing. Before a request proceeds, device and app fields are appended to the query or form
 * and the parameters are sorted by char order. They are then joined as authorization +
 * key=value&... + secret, and the SHA-1 hex of that text is added as signature. An authorization
 * header is then added whenever WudiCoupon holds a token. OrderProcessor reuses the same
 * comparator, so both sign with the same key order.
 */
package com.zenrovik.coupon;

import java.io.IOException;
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

public class RequestSigner implements Comparator<String>, Interceptor {

    /**
     * Appended last to the signed text in signUrl and signForm. When the signer is used only as a
     * comparator it may be null.
     */
    public final String secret;

    public RequestSigner(String secret) {
        this.secret = secret;
    }

    /**
     * Compares strings char by char by UTF-16 code unit, and a shorter prefix sorts first. For
     * example, "af_id" comes before "app_version" because 'f' < 'p', and "id" comes before "idfa".
     * A null argument throws inside the try and yields 0, as if the strings were equal.
     */
    public int compareStrings(String a, String b) {
        try {
            final int length = Math.min(a.length(), b.length());
            for (int i = 0; i < length; i++) {
                final char x = a.charAt(i);
                final char y = b.charAt(i);
                if (x < y) {
                    return -1;
                }
                if (x > y) {
                    return 1;
                }
            }
            if (a.length() > length) {
                return 1;
            }
            if (b.length() > length) {
                return -1;
            }
            return 0;
        } catch (Throwable ex) {
            Logger.logException(ex);
        }
        return 0;
    }

    @Override
    public int compare(String o1, String o2) {
        return compareStrings(o1, o2);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        final String method = request.method();
        // Only GET and POST are signed. Other methods, and POST bodies that are not a FormBody,
        // pass through unsigned but still get the header.
        if ("GET".equalsIgnoreCase(method)) {
            try {
                request = request.newBuilder()
                        .url(signUrl(request.url()))
                        .build();
            } catch (Throwable ex) {
                Logger.logException(ex);
            }
        } else if ("POST".equalsIgnoreCase(method)) {
            final RequestBody body = request.body();
            if (body instanceof FormBody) {
                try {
                    request = request.newBuilder()
                            .post(signForm((FormBody) body))
                            .build();
                } catch (Throwable ex) {
                    Logger.logException(ex);
                }
            }
        }
        // The header is added after signing, so it is not one of the signed parameters; the token
        // enters the signature only as the prefix.
        if (WudiCoupon.authorization != null) {
            request = request.newBuilder()
                    .addHeader("authorization", WudiCoupon.authorization)
                    .build();
        }
        return chain.proceed(request);
    }

    private HttpUrl signUrl(HttpUrl url) {
        // af_id is always present in GET queries, empty when AppsFlyer cannot be reached, whereas
        // signForm leaves it out in that case.
        final String afUid = SdkUtils.getAppsFlyerUid(WudiCoupon.appContext);
        url = url.newBuilder()
                .addQueryParameter("udid", CouponPrefs.getUdid())
                .addQueryParameter("idfa", AdvertisingId.Holder.getAdvertisingId())
                .addQueryParameter("af_id", afUid != null ? afUid : "")
                .addQueryParameter("bundle_id", WudiCoupon.getBundleId())
                .addQueryParameter("app_version", String.valueOf(SdkUtils.getVersionName()))
                .addQueryParameter("sdk_version", String.valueOf(3))
                .build();
        // queryParameterNames lists each name once. For a repeated name, queryParameter returns
        // only its first value, so only that value is signed.
        final List<String> keys = new ArrayList<>(url.queryParameterNames());
        Collections.sort(keys, this);

        final StringBuilder builder = new StringBuilder();
        final String authorization = WudiCoupon.authorization;
        builder.append(authorization != null ? authorization : "");
        for (int i = 0, size = keys.size(); i < size; i++) {
            final String key = keys.get(i);
            final String value = url.queryParameter(key);
            // Parameters without a value, e.g. ?flag, are left out of the signed text.
            if (value != null) {
                builder.append(key)
                        .append("=")
                        .append(value);
                if (i != size - 1) {
                    builder.append("&");
                }
            }
        }
        // The secret comes last, so the hash covers the token, every parameter and the secret
        // together.
        builder.append(secret);
        // signature is added after hashing and so is never part of its own input.
        return url.newBuilder()
                .addQueryParameter("signature", SdkUtils.sha1(builder.toString()))
                .build();
    }

    private FormBody signForm(FormBody form) {
        final FormBody.Builder formBuilder = new FormBody.Builder();
        for (int i = 0; i < form.size(); i++) {
            // Existing fields are copied in encoded form so their encoding is not applied a second
            // time.
            formBuilder.addEncoded(form.encodedName(i), form.encodedValue(i));
        }
        formBuilder.add("udid", CouponPrefs.getUdid());
        formBuilder.add("idfa", AdvertisingId.Holder.getAdvertisingId());
        final String afUid = SdkUtils.getAppsFlyerUid(WudiCoupon.appContext);
        if (afUid != null) {
            formBuilder.add("af_id", afUid);
        }
        formBuilder.add("bundle_id", WudiCoupon.getBundleId());
        formBuilder.add("app_version", String.valueOf(SdkUtils.getVersionName()));
        formBuilder.add("sdk_version", String.valueOf(3));
        form = formBuilder.build();

        final List<String> keys = new ArrayList<>();
        // The map keeps the last value per name, so for repeated names the signed value is the
        // last one, unlike signUrl, which uses the first.
        final Map<String, String> params = new HashMap<>();
        for (int i = 0; i < form.size(); i++) {
            final String key = form.name(i);
            keys.add(key);
            params.put(key, form.value(i));
        }

        Collections.sort(keys, this);

        final StringBuilder builder = new StringBuilder();
        final String authorization = WudiCoupon.authorization;
        builder.append(authorization != null ? authorization : "");
        for (int i = 0, size = keys.size(); i < size; i++) {
            final String key = keys.get(i);
            final String value = params.get(key);
            if (value != null) {
                builder.append(key)
                        .append("=")
                        .append(value);
                if (i != size - 1) {
                    builder.append("&");
                }
            }
        }
        builder.append(secret);
        // formBuilder still holds every field, so adding signature to it yields one body with the
        // original fields, the device fields and the signature.
        formBuilder.add("signature", SdkUtils.sha1(builder.toString()));
        return formBuilder.build();
    }

}
