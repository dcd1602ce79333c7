/*
 * Acts as a host app that starts the coupon, attribution and ads SDKs in onCreate and logs each
 * result under TAG. Coupon work chains through callbacks: after init it starts the coupon for
 * gold, fetches the cash list, keeps the first good_id and asks for an SMS code to PHONE. cashOut
 * then commits with that code and fetches the history. As the SdkHandler it keeps an in-memory
 * gold and gem balance, which the SDK reads, debits and refunds. Attribution calls are made in the
 * attribution completion callback, and the interstitial is loaded once ads init reports and is
 * shown as soon as it loads.
 */
package com.zenrovik.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
import com.zenrovik.ads.WudiInterstitially;
import com.zenrovik.attribution.Attribution;
import com.zenrovik.attribution.CompletionListener;
import com.zenrovik.attribution.ResultListener;
import com.zenrovik.coupon.ApiResponseListener;
import com.zenrovik.coupon.SdkHandler;
import com.zenrovik.coupon.WudiCoupon;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * A host app's screen: starts the coupon, attribution and ads SDKs, makes their calls (a cash-out among
 * them, whose SMS code the user enters through cashOut) and logs each callback.
 */
public class MainActivity extends Activity implements SdkHandler {

    public static final String TAG = "WudiExample";
    public static final String COUPON_SDK_KEY = "example-sdk-key";
    public static final String USER_ID = "user-42";
    public static final String ATTRIBUTION_APP_KEY = "example-app-key";
    public static final String ATTRIBUTION_SECRET = "example-secret";
    /**
     * Not final, so that a run can point it at another server before the activity is created.
     */
    public static String attributionDomain = "https://attribution.example";
    public static final String PHONE = "5550100";
    public static final String COUNTRY_CODE = "1";

    /**
     * Balances by wallet name. The SdkHandler methods that read or change it are synchronized.
     */
    private final Map<String, Double> wallets = new HashMap<>();
    /**
     * Set from the cash list; it stays null if that list is empty or cannot be parsed, and cashOut
     * then passes null.
     */
    private String goodId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wallets.put("gold", 100.0);
        wallets.put("gem", 5.0);

        WudiCoupon.setDebug(true);
        // this is passed as the SdkHandler, so the SDK calls onInitialized, the pay and return
        // handlers, and onEvent on this activity.
        WudiCoupon.init(this, COUPON_SDK_KEY, USER_ID, this);

        Attribution.init(this, attributionDomain, ATTRIBUTION_APP_KEY, ATTRIBUTION_SECRET, new CompletionListener() {
            @Override
            public void onComplete() {
                Log.i(TAG, "attribution init done");
                ResultListener logResult = new ResultListener() {
                    @Override
                    public void onResult(String tag, boolean satisfied, String response) {
                        Log.i(TAG, "attribution " + tag + ": " + satisfied + " " + response);
                    }
                };
                Attribution.reportLogin(logResult);
                Attribution.reportImpression("interstitial", "{\"network\":\"wudi\",\"ecpm\":1.5}", logResult);
                Attribution.getConfiguration("interstitial_interval", logResult);
            }
        });

        // The listener is added before WudiAd.init, so it is already in place when the load
        // started from init's callback reports.
        WudiInterstitially.addInterstitialListener(interstitialListener);
        WudiAd.init(this, new com.zenrovik.ads.SdkInitializedListener() {
            @Override
            public void onInitialized(boolean stat) {
                Log.i(TAG, "ads init: " + stat);
                WudiInterstitially.loadInterstitial();
            }
        });
    }

    private final WudiInterstitialListener interstitialListener = new WudiInterstitialListener() {
        @Override
        public void onInterstitialLoadSuccess() {
            Log.i(TAG, "interstitial loaded");
            WudiInterstitially.showInterstitial();
        }

        @Override
        public void onInterstitialStarted() {
            Log.i(TAG, "interstitial started");
        }

        @Override
        public void onInterstitialCompleted() {
            Log.i(TAG, "interstitial completed");
        }

        @Override
        public void onInterstitialClicked() {
            Log.i(TAG, "interstitial clicked");
        }

        @Override
        public void onInterstitialClosed() {
            Log.i(TAG, "interstitial closed");
        }
    };

    @Override
    public void onInitialized(boolean stat) {
        Log.i(TAG, "coupon init: " + stat + ", user " + USER_ID);
        if (stat) {
            WudiCoupon.startCoupon("gold");
            WudiCoupon.getCashList(new ApiResponseListener() {
                @Override
                public void onApiResponse(boolean isOnline, String result, String message) {
                    Log.i(TAG, "coupon cash list: " + isOnline + " " + result);
                    try {
                        // A result that is not a non-empty array ends the chain here, so no SMS
                        // code is requested.
                        goodId = new JSONArray(result).getJSONObject(0).getString("good_id");
                    } catch (Exception e) {
                        return;
                    }
                    WudiCoupon.sendPhoneCode(PHONE, new ApiResponseListener() {
                        @Override
                        public void onApiResponse(boolean isOnline, String result, String message) {
                            Log.i(TAG, "coupon phone code: " + isOnline + " " + result + " (code " + message + ")");
                        }
                    });
                }
            });
        }
    }

    /** The user has entered the SMS code: cashes out the first good, then shows the history. */
    public void cashOut(String code) {
        WudiCoupon.cashCommit(code, COUNTRY_CODE, PHONE, goodId, new ApiResponseListener() {
            @Override
            public void onApiResponse(boolean isOnline, String result, String message) {
                Log.i(TAG, "coupon cash commit " + goodId + ": " + isOnline + " (code " + message + ")");
                WudiCoupon.getCashHistory(new ApiResponseListener() {
                    @Override
                    public void onApiResponse(boolean isOnline, String result, String message) {
                        Log.i(TAG, "coupon cash history: " + isOnline + " " + result);
                    }
                });
            }
        });
    }

    @Override
    public synchronized String getBalance(String wallet) {
        Double balance = wallets.get(wallet);
        // An unknown wallet reads as "0". Known balances print as doubles, for example "100.0".
        return balance == null ? "0" : String.valueOf(balance);
    }

    @Override
    public synchronized boolean handlerPay(String transId, String method, double currencyAmt) {
        Double balance = wallets.get(method);
        // Pays only when the wallet exists and covers the amount. With 100 gold, a 30 gold payment
        // leaves 70.0, while a 120 gold payment is refused and the balance is unchanged.
        boolean paid = balance != null && balance >= currencyAmt;
        if (paid) {
            wallets.put(method, balance - currencyAmt);
        }
        Log.i(TAG, "coupon pay " + transId + ": " + currencyAmt + " " + method + (paid ? " paid" : " refused") + ", balance " + getBalance(method));
        return paid;
    }

    @Override
    public synchronized boolean handlerReturn(String transId, String method, double currencyAmt) {
        Double balance = wallets.get(method);
        // A return to an unknown wallet starts it from 0, and the method always reports true.
        wallets.put(method, (balance == null ? 0 : balance) + currencyAmt);
        Log.i(TAG, "coupon return " + transId + ": " + currencyAmt + " " + method + ", balance " + getBalance(method));
        return true;
    }

    @Override
    public void onEvent(String eventName) {
        Log.i(TAG, "coupon event: " + eventName);
    }
}
