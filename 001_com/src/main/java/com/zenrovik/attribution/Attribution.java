/*
 * Static entry point of the attribution client: init checks the endpoint and keys, finds the
 * attribution UID and then fetches the advertising ID on a worker thread. The report methods build
 * form POSTs to the configured domain. Each one goes through a SigningInterceptor and is answered
 * through ReportCallback. Every call first checks isInitialized, which turns true only after the
 * worker thread has stored the ID. Results and completion are posted to a shared Handler, so
 * listeners run on a looper thread rather than on the network thread.
 */
package com.zenrovik.attribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Attribution {
    /**
     * Set to the init caller's looper when there is one; otherwise created lazily on the main
     * looper by the first post.
     */
    static Handler mainHandler;

    @SuppressLint("StaticFieldLeak")
    static Context appContext;

    private static String domain, appKey, secretKey;
    private static String idfa, afId;
    /**
     * Global listener: it is told every request result in addition to any listener passed to a
     * single call.
     */
    static ResultListener listener;

    static String setIdfa(String idfa) {
        Attribution.idfa = idfa;
        return idfa;
    }

    /**
     * Steps must stay in this order: the context is stored first, so even a failed init leaves it
     * set, then the keys, then the UID. Any early return leaves isInitialized false.
     */
    public static void init(Context context, String domain, String appKey, String secretKey, CompletionListener listener) {
        if (context == null) {
            Log.e("WudiAttribution", "[WudiAttribution.init] error, context is null.");
            return;
        }
        appContext = context.getApplicationContext();
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            // the secret key itself is never written to the log
            Log.e("WudiAttribution", String.format("[WudiAttribution.init] error, (domain is %s) (app_key is %s) (secret_key is %s).", domain, appKey,
                    TextUtils.isEmpty(secretKey) ? String.valueOf(secretKey) : "***"));
            return;
        } else {
            Attribution.domain = domain;
            Attribution.appKey = appKey;
            Attribution.secretKey = secretKey;
        }
        // myLooper() is null on a plain thread, in which case callbacks fall back to the main
        // looper.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mainHandler = new Handler(looper);
        }
        // Read through reflection; an empty result stops init before the background fetch starts.
        final String afUid = AttributionUtils.getAppsFlyerUid(context);
        if (TextUtils.isEmpty(afUid)) {
            Log.e("WudiAttribution", "[WudiAttribution.init] error, please add AppsFlyer sdk.");
            return;
        } else {
            Attribution.afId = afUid;
        }

        // The advertising ID lookup binds a service and blocks until it connects, so it runs off
        // the calling thread. The completion listener fires only after idfa is set.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdProvider.AdvertisingIdProviderHolder.getInstance();
                Attribution.setIdfa(AdvertisingIdProvider.AdvertisingIdProviderHolder.getAdvertisingIdOrEmpty());
                Log.d("WudiAttribution", "WudiAttribution init success.");
                postCompletion(listener);
            }
        }).start();
    }

    /**
     * idfa is the last field to be set, so report calls made before the completion callback are
     * rejected with a log line.
     */
    public static boolean isInitialized() {
        return appContext != null && domain != null && appKey != null && secretKey != null && afId != null && idfa != null;
    }

    static Context getAppContext() {
        return appContext;
    }

    public static void setListener(ResultListener listener) {
        Attribution.listener = listener;
    }

    /**
     * A null listener is skipped, so init may be called without one.
     */
    static void postCompletion(final CompletionListener listener) {
        if (listener == null) return;
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }

    static void dispatchResult(final String tag, final boolean satisfied, final String response) {
        notifyListener(listener, tag, satisfied, response);
    }

    /**
     * The per-call listener may be null, as it is in the short overloads, and is then skipped.
     */
    static void notifyListener(final ResultListener listener, final String tag, final boolean satisfied, final String response) {
        if (listener == null) return;
        if (Attribution.mainHandler == null) {
            Attribution.mainHandler = new Handler(Looper.getMainLooper());
        }
        Attribution.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(tag, satisfied, response);
            }
        });
    }

    public static void reportLogin() {
        reportLogin(null);
    }

    public static void reportLogin(ResultListener listener) {
        if (!isInitialized()) {
            Log.e("WudiAttribution", "[WudiAttribution.reportLogin] error, please call [WudiAttribution.init] first.");
            return;
        }

        // The version code is sent as a decimal string, for example 42 becomes "42".
        Request request = new Request.Builder()
                .url(String.format("%s/api/login", domain))
                .post(new FormBody.Builder()
                        .add("af_id", afId)
                        .add("idfa", idfa)
                        .add("version", String.valueOf(AttributionUtils.getVersionCode()))
                        .add("timezone", AttributionUtils.getTimeZoneId())
                        .build())
                .build();
        // A new client is built for each call, with the signing interceptor carrying the current
        // keys.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SigningInterceptor(appKey, secretKey))
                .build();
        // The tag "reportLogin" is passed back to listeners so they can tell results apart.
        client.newCall(request).enqueue(new ReportCallback("reportLogin", listener));
    }

    public static void reportImpression(String type, String impressionData) {
        reportImpression(type, impressionData, null);
    }

    public static void reportImpression(String type, String impressionData, ResultListener listener) {
        if (!isInitialized()) {
            Log.e("WudiAttribution", "[WudiAttribution.reportImpression] error, please call [WudiAttribution.init] first.");
            return;
        }

        // String.valueOf turns a null type or impression payload into the text "null" rather than
        // failing.
        Request request = new Request.Builder()
                .url(String.format("%s/api/ad_worth", domain))
                .post(new FormBody.Builder()
                        .add("af_id", afId)
                        .add("impression_data", String.valueOf(impressionData))
                        .add("type", String.valueOf(type))
                        .build())
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SigningInterceptor(appKey, secretKey))
                .build();
        client.newCall(request).enqueue(new ReportCallback("reportImpression", listener));
    }

    public static void getConfiguration(String key) {
        getConfiguration(key, null);
    }

    public static void getConfiguration(String key, ResultListener listener) {
        if (!isInitialized()) {
            Log.e("WudiAttribution", "[WudiAttribution.getConfiguration] error, please call [WudiAttribution.init] first.");
            return;
        }
        // An empty key is refused here, before any request is built.
        if (TextUtils.isEmpty(key)) {
            Log.e("WudiAttribution", "[WudiAttribution.getConfiguration] error, key is null.");
            return;
        }

        Request request = new Request.Builder()
                .url(String.format("%s/api/configuration", domain))
                .post(new FormBody.Builder()
                        .add("af_id", afId)
                        .add("key", key)
                        .build())
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SigningInterceptor(appKey, secretKey))
                .build();
        client.newCall(request).enqueue(new ReportCallback("getConfiguration", listener));
    }
}
