/*
 * Static entry point of the coupon SDK. It holds state for the whole process (application context,
 * callback handler, key, user and wallet data) and routes calls to background tasks or to a
 * looper. init must come first: it records the context, key and user, then starts InitTask on a
 * new thread. Requests such as sendPhoneCode are queued on CouponApi.EXECUTOR. Events and other
 * posts go to the Handler captured in setSdkHandler, or to a new main-looper Handler if there is
 * none.
 */
package com.zenrovik.coupon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h1>sdk入口</h1>
 */
public class WudiCoupon {

    public static final String TAG = "CouponSdk";
    /**
     * Set once init passes its argument checks and before InitTask starts. Together with
     * sdkInitialized, it makes later init calls do nothing.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Read by isSdkInitialized and getInitializedFlag; this class never sets it.
     */
    public static final AtomicBoolean sdkInitialized = new AtomicBoolean(false);
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;
    /**
     * Bound to the looper of the thread that last called setSdkHandler with a looper. While it is
     * null, posts fall back to the main looper.
     */
    public static Handler mainHandler;
    public static SdkHandler sdkHandler;


    public static String sdkKey;
    public static String userId;
    public static String loggedInUserId;
    public static String authorization;
    public static JSONArray wallets;
    public static String phone;
    public static String countryCode;
    public static JSONObject style;


    /**
     * <h1>返回包名</h1>
     *
     * @return 包名
     */
    public static String getBundleId() {

        // Requires init to have run; appContext is null before that.
        return appContext.getPackageName();
    }

    /**
     * <h1>设置是否开发者模式</h1>
     *
     * @param debug 是否开发者模式，true是开发者模式
     */
    public static void setDebug(boolean debug) {

        Logger.debug = debug;
    }


    public static AtomicBoolean isInitStarted() {
        return initStarted;
    }

    /**
     * 在sdk的Handler上执行，没有时使用主线程。
     */
    public static void postToMainThread(Runnable runnable) {
        (mainHandler == null ? new Handler(Looper.getMainLooper()) : mainHandler).post(runnable);
    }

    /**
     * Uses the same handler choice as postToMainThread, and delayMillis counts from the time of
     * the call.
     */
    public static void postToMainThreadDelayed(Runnable r, long delayMillis) {
        (mainHandler == null ? new Handler(Looper.getMainLooper()) : mainHandler).postDelayed(r, delayMillis);

    }

    /**
     * Posts an EventNotifier for eventName on the SDK handler, or on the main looper when there is
     * none.
     */
    public static void notifyEvent(final String eventName) {
        (mainHandler == null ? new Handler(Looper.getMainLooper()) : mainHandler).post(
                new EventNotifier(eventName));
    }

    /**
     * Builds a JSON object that maps each named wallet to its balance from sdkHandler, then opens
     * the page on the main looper. For wallets [{name:A},{},{name:B}] the result is
     * {"A":balA,"B":balB}. A wallet with no name is skipped, and one whose getBalance throws is
     * left out. If wallets is null, an empty string is passed.
     */
    public static void openCouponPage(final String field, final String value) {
        String json = "";
        if (wallets != null) {
            JSONObject object = new JSONObject();
            for (int i = 0; i < wallets.length(); i++) {
                JSONObject wallet = wallets.optJSONObject(i);
                if (wallet != null) {
                    String name = wallet.optString("name");
                    if (!TextUtils.isEmpty(name)) {
                        try {
                            // If sdkHandler is null this call throws, the throw is caught, and the
                            // wallet is omitted.
                            String balance = sdkHandler.getBalance(name);
                            object.put(name, balance);
                        } catch (Throwable ignored) {

                        }
                    }
                }
            }
            json = object.toString();
        }
        // Always uses the main looper, unlike postToMainThread, so the page opens on the UI thread
        // even when mainHandler belongs to another looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new OpenCouponTask(json, field, value));
    }

    public static AtomicBoolean getInitializedFlag() {
        return sdkInitialized;
    }

    public static Context getContext() {
        return appContext;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static String getPhone() {
        return phone;
    }


    /**
     * <p>初始化sdk</p>
     */
    public static void init(final Context context, final String sdkKey, final String user_id, final SdkHandler handler) {

        // Ignores the call once initialization has started or finished. Invalid arguments only log
        // an error and leave initStarted false, so init can be called again.
        if (!WudiCoupon.initStarted.get() && !sdkInitialized.get()) {
            if (context == null) {
                Logger.logError(WudiCoupon.TAG, "[CouponSdk.init] context can not be null.");
            } else if (TextUtils.isEmpty(sdkKey) || TextUtils.isEmpty(user_id)) {
                Logger.logError(WudiCoupon.TAG,
                        "[CouponSdk.init] sdk_key and user_id and mBaseUrl can not be null.");
            } else {
                // Set before the thread starts, so later calls already see initialization as
                // begun.
                WudiCoupon.initStarted.set(true);
                // Runs on the caller's thread, so mainHandler is bound to the caller's looper.
                setSdkHandler(handler);
                appContext = context.getApplicationContext();

                WudiCoupon.sdkKey = sdkKey;
                WudiCoupon.userId = user_id;

                // Initialization continues off the caller's thread, and InitTask receives the
                // handler.
                new Thread(new InitTask(handler)).start();
            }

        }

    }

    /**
     * <h1>判断是否完成优惠券sdk的初始化动作</h1>
     *
     * @return 优惠券sdk是否完成初始化动作
     */
    public static boolean isSdkInitialized() {
        return sdkInitialized.get();
    }

    public static void sendPhoneCode(final String phone, final ApiResponseListener listener) {
        // Queued on the shared executor, so this returns before the request is sent.
        CouponApi.EXECUTOR.submit(new PhoneCodeRequestTask(phone, listener));
    }

    public static void cashCommit(final String code,
                                  final String country_code,
                                  final String phone,
                                  final String goodId,
                                  ApiResponseListener listener) {
        // The task takes phone and country code before code, which is a different order from this
        // method's parameters.
        CouponApi.EXECUTOR.submit(new CashCommitRequestTask(phone, country_code, code, goodId, listener));
    }

    public static void getCashHistory(final ApiResponseListener listener) {
        CouponApi.EXECUTOR.submit(new CashHistoryRequestTask(listener));
    }

    public static void getCashList(final ApiResponseListener listener) {
        CouponApi.EXECUTOR.submit(new CashListRequestTask(listener));
    }

    public static void setSdkHandler(SdkHandler handler) {
        sdkHandler = handler;
        Looper looper = Looper.myLooper();
        // A new Handler is made only when this thread has a looper and the current handler is
        // missing or tied to a different looper. On a thread without a looper, the old handler
        // stays.
        if (looper != null && (mainHandler == null || mainHandler.getLooper() != looper)) {
            mainHandler = new Handler(looper);
        }
    }

    public static void startCoupon(String couponName) {
        // Opens the page at the named currency.
        openCouponPage("currency", couponName);
    }

    public static void startCouponToTarget(String id) {
        // Opens the page at the target item, identified by good_id.
        openCouponPage("good_id", id);
    }

    public static void startCouponToHistory() {
        // Uses the currency field with the value "mine" to open the history view.
        openCouponPage("currency", "mine");


    }
}
