/*
 * Runs a small reporting client: init stores the endpoint and keys, reads an install uid and, on a
 * worker thread, resolves an advertising id. Only after all of that does isInitialized pass. Each
 * report or configuration call then builds a signed form POST and sends it asynchronously. Results
 * come back through ReportCallback, which calls notifyGlobal and then notifyListener, and both
 * post onto mainHandler. All state is static and shared by every caller.
 */
package ad.attribution;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class Attribution {
    /**
     * Always the application context taken in init, so holding it statically does not pin an
     * Activity.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    /**
     * Created lazily on the main looper, unless init replaced it with the caller's looper first.
     */
    static Handler mainHandler;
    static ResultListener globalListener;

    private static String domain;
    private static String appKey;
    private static String secretKey;

    /**
     * The uid read in init; it is sent as af_id in every request.
     */
    private static String afId;
    /**
     * Set only by init's worker thread; until it is non-null, isInitialized fails.
     */
    private static String idfa;

    /**
     * Does nothing for a null listener; otherwise it posts the call, so the listener runs on the
     * handler's thread and never on the network thread.
     */
    static void notifyListener(final ResultListener listener,
                               final String label,
                               final boolean successful,
                               final String content) {

        if (listener == null) return;

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(label, successful, content);
            }
        });
    }

    static void notifyGlobal(final String label, final boolean successful, final String content) {
        notifyListener(globalListener, label, successful, content);
    }

    static void notifyInitialized(final InitCallback callback) {

        if (callback == null) return;

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onInitialized();
            }
        });
    }

    public static void getConfiguration(String key) {
        fetchConfiguration(key, null);
    }

    /**
     * Rejects calls made before init finishes or with an empty key; those calls only log and never
     * reach the listener. Valid calls post key and af_id to domain + /api/configuration.
     */
    public static void fetchConfiguration(String key, ResultListener listener) {

        if (!isInitialized()) {
            Log.e("WudiAttribution", "[WudiAttribution.getConfiguration] error, please call [WudiAttribution.init] first.");
            return;
        }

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

        // A new client and interceptor are built per call, and the interceptor adds timestamp,
        // bundle_id, nonce, app_key and signature to the form.
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new SignatureInterceptor(appKey, secretKey))
            .build();
        Call call = client.newCall(request);
        call.enqueue(new ReportCallback("getConfiguration", listener));
    }

    static Context getAppContext(){
        return appContext;
    }

    /**
     * The order matters: the context is stored first, because SdkUtils and the id lookup read it.
     * The keys are stored next, then the uid is read. Any failure returns early and leaves
     * isInitialized false, and the callback is then never called.
     */
    public static void init(final Context context, String domain, String appKey, String secretKey, final InitCallback callback) {

        if (context == null) {
            Log.e("WudiAttribution", "[WudiAttribution.init] error, context is null.");
            return;
        }
        appContext = context.getApplicationContext();

        // When the log reports an empty secret it shows its value, either null or empty; any
        // non-empty secret is masked as ***.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            Log.e("WudiAttribution", String.format("[WudiAttribution.init] " +
                    "error, (domain is %s) (app_key is %s) (secret_key is %s).",
                String.valueOf(domain), String.valueOf(appKey),
                TextUtils.isEmpty(secretKey) ? String.valueOf(secretKey) : "***"));
            return;
        } else {
            Attribution.domain = domain;
            Attribution.appKey = appKey;
            Attribution.secretKey = secretKey;
        }

        // When init runs on a thread with a looper, callbacks are delivered to that looper rather
        // than to the main one.
        if (Looper.myLooper() != null) {
            mainHandler = new Handler(Looper.myLooper());
        }

        String uid = SdkUtils.getAppsFlyerUid(context);
        if (TextUtils.isEmpty(uid)) {
            Log.e("WudiAttribution", "[WudiAttribution.init] error, please add AppsFlyer sdk.");
            return;
        } else {
            afId = uid;
        }

        // The id lookup blocks while it binds to a service, so it runs off the calling thread. The
        // callback only fires after idfa is set, so isInitialized is true inside it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IdProvider.ProviderHolder.getInstance();
                idfa = IdProvider.ProviderHolder.getId();
                Log.d("WudiAttribution", "WudiAttribution init success.");
                notifyInitialized(callback);
            }
        }).start();
    }

    /**
     * 判断是否已经初始化成功
     */
    public static boolean isInitialized() {
        // All six fields must be set, so requests sent before the init callback are rejected.
        return appContext != null && domain != null && appKey != null && secretKey != null && afId != null && idfa != null;
    }

    /**
     * 事件上报
     */
    public static void reportImpression(String type, String impressionData) {
        reportImpressionWithListener(type, impressionData, null);
    }

    /**
     * 事件上报
     */
    public static void reportImpressionWithListener(String type, String impressionData, ResultListener listener) {

        if (!isInitialized()) {
            Log.e("WudiAttribution", "[WudiAttribution.reportImpression] error, please call [WudiAttribution.init] first.");
            return;
        }

        // A null type or impressionData is sent as the text "null" because of String.valueOf.
        Request request = new Request.Builder()
            .url(String.format("%s/api/ad_worth", domain))
            .post(new FormBody.Builder()
                .add("af_id", afId)
                .add("impression_data", String.valueOf(impressionData))
                .add("type", String.valueOf(type))
                .build())
            .build();
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new SignatureInterceptor(appKey, secretKey))
            .build();
        Call call = client.newCall(request);
        call.enqueue(new ReportCallback("reportImpression", listener));
    }

    /**
     * 登录上报
     */
    public static void reportLogin() {

        reportLoginWithListener(null);
    }

    /**
     * 登录上报
     */
    public static void reportLoginWithListener(ResultListener listener) {

        if (!isInitialized()) {
            Log.e("WudiAttribution", "[WudiAttribution.reportLogin] error, please call [WudiAttribution.init] first.");
            return;
        }

        // Posts idfa, the app version code and the default time zone id, for example Europe/Paris.
        Request request = new Request.Builder()
            .url(String.format("%s/api/login", domain))
            .post(new FormBody.Builder()
                .add("af_id", afId)
                .add("idfa", idfa)
                .add("version", String.valueOf(SdkUtils.getVersionCode()))
                .add("timezone", SdkUtils.getTimeZoneId())
                .build())
            .build();
        OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new SignatureInterceptor(appKey, secretKey))
            .build();
        Call call = client.newCall(request);
        call.enqueue(new ReportCallback("reportLogin", listener));
    }

    /**
     * 设置全局回调监听器
     */
    public static void setGlobalListener(ResultListener listener) {
        Attribution.globalListener = listener;
    }
}
