/*
 * Blocking HTTP client for the coupon backend. Every request joins a relative path to the debug or
 * release base URL chosen by Logger.debug, is signed by a RequestSigner interceptor built from
 * WudiCoupon.sdkKey, and has its 2xx body parsed as a JSON object, with null standing for any
 * failure. login stores the session state in static WudiCoupon fields that later calls read:
 * buildGoUrl uses loggedInUserId and sendPhoneCode uses wallets, so both depend on an earlier
 * successful login. The fetch, send and commit methods block the caller and hand their result to
 * the listener by posting a response task through WudiCoupon.postToMainThread, while reportPay and
 * reportReturn only log.
 */
package com.zenrovik.coupon;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponApi {

	public static final String LOG_TAG = "CouponApi";

	/**
	 * Not final, and getBaseUrl reads them on every call, so reassigning one redirects all later
	 * requests. Both end in a slash because getJson and postJson join them to the paths by plain
	 * concatenation.
	 */
	public static String BASE_URL_DEBUG = "https://api-debug.example/";
	public static String BASE_URL_RELEASE = "https://api.example/";


	/**
	 * Relative paths with no leading slash, so that concatenating them after a base URL ending in
	 * a slash gives a single separator.
	 */
	public static final String PATH_GUEST = "api/user/guest";
	public static final String PATH_GO = "api/user/go";
	public static final String PATH_PAY = "api/pay";
	public static final String PATH_RETURN = "api/return";

	public static final String PATH_CASH_LIST = "api/cash/list";
	public static final String PATH_CASH_START = "api/cash/start";
	public static final String PATH_CASH_COMMIT = "api/cash/commit";
	public static final String PATH_CASH_HISTORY = "api/cash/history";


	/**
	 * Unbounded cached pool: each queued request gets an idle thread or a new one.
	 */
	public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();


	/**
	 * Blocking guest login. Only code 0 with a data object stores the session fields and returns
	 * true.
	 */
	public static boolean login() {
		// The form body follows HashMap iteration order, so the order of fields on the wire is
		// unspecified.
		final Map<String, String> request = new HashMap<>();

		/**
		 * <code>user_id</code> 用户在开发者app内的唯一标识
		 */
		request.put("user_id", WudiCoupon.userId);

		/**
		 * <code>device_info</code> 用户设备信息
		 */
		request.put("device_info", SdkUtils.getDeviceInfo());

		/**
		 * <code>timeZone</code> 用户设备所属时区
		 */

		request.put("timezone", TimeZone.getDefault().getID());

		/**
		 * <code>language</code> 用户设备所使用的语言
		 */

		request.put("language", SdkUtils.getLocale());


		// Blocks on the network; on Android the main thread throws NetworkOnMainThreadException
		// for this, so login must be called off the main thread.
		JSONObject json = CouponApi.postJson(PATH_GUEST, request);
		if (json != null) {
			// optInt defaults to 0 here, so a body without a "code" field counts as success. A
			// code 0 without "data" returns false with no log.
			int code = json.optInt("code");
			if (code == 0) {
				json = json.optJSONObject("data");
				if (json != null) {
					// optString yields an empty string rather than null for a missing field, so
					// after a successful login these fields are never null.
					WudiCoupon.authorization = json.optString("authorization");
					WudiCoupon.loggedInUserId = json.optString("user_id");
					Logger.logDebug(LOG_TAG, "login success. userId:" + WudiCoupon.loggedInUserId);

					//更新流水订单
					JSONArray orders = json.optJSONArray("orders");
					if (orders != null) {
						// Orders are processed 200 ms later on the SDK handler, not on this
						// network thread.
						WudiCoupon.postToMainThreadDelayed(new OrdersUpdateTask(orders), 200);
					}
					// optJSONArray and optJSONObject yield null when the field is absent, which
					// overwrites any wallets or style from an earlier login; sendPhoneCode skips
					// the wallet snapshot when wallets is null.
					WudiCoupon.wallets = json.optJSONArray("wallets");
					WudiCoupon.phone = json.optString("phone");
					WudiCoupon.countryCode = json.optString("country_code");
					WudiCoupon.style = json.optJSONObject("style");
					return true;
				}
			} else {
				Logger.logError(LOG_TAG, "login failed. code:" + code);
			}
		} else {
			Logger.logError(LOG_TAG, "login error.");
		}
		return false;
	}


	public static String getBaseUrl() {
		// Evaluated on every request, so flipping Logger.debug at runtime switches hosts for the
		// next call.
		return Logger.debug ? BASE_URL_DEBUG : BASE_URL_RELEASE;
	}


	/**
	 * Returns null if the base URL can't be parsed. Query values are URL-encoded by HttpUrl.
	 */
	public static String buildGoUrl(String wallets, String field, String value) {
		// HttpUrl.parse returns null for a base URL it cannot parse, which leaves url null.
		HttpUrl httpUrl = HttpUrl.parse(getBaseUrl());
		String url = null;
		if (httpUrl != null) {
			// addPathSegments splits the path on slashes and appends api, user and go as three
			// segments after the base path; the four query parameters follow in this order.
			url = httpUrl.newBuilder()
					.addPathSegments(PATH_GO)
					.addQueryParameter("wallets", wallets)
					.addQueryParameter(field, value)
					.addQueryParameter("user_id", WudiCoupon.loggedInUserId)
					.addQueryParameter("bundle_id", WudiCoupon.getBundleId())
					.build().toString();
		}
		return url;
	}


	/**
	 * url is a path appended to the base URL. Every call builds a new client and signs the request
	 * with sdkKey.
	 */
	public static JSONObject getJson(String url) {
		String paramUrl = String.format("%s%s", getBaseUrl(), url);
		Logger.logDebug(LOG_TAG, paramUrl);
		Request request = new Request.Builder()
				.url(paramUrl)
				.get()
				.build();
		// A new OkHttpClient has its own connection pool and dispatcher, so no connection is
		// reused between calls.
		OkHttpClient okHttpClient = new OkHttpClient.Builder().
				addInterceptor(new RequestSigner(WudiCoupon.sdkKey)).build();
		// execute runs synchronously on the calling thread and holds it until the response headers
		// arrive or the call fails.
		Call call = okHttpClient.newCall(request);
		// Returns null on a non-2xx status, an empty body, a network error or a body that is not
		// JSON. The response is always closed.
		try (Response response = call.execute()) {
			if (response.isSuccessful()) {
				ResponseBody responseBody = response.body();
				if (responseBody != null) {
					// string() reads the whole body into memory; a top-level JSON array also fails
					// in the JSONObject constructor and ends as null.
					String result = responseBody.string();
					return new JSONObject(result);
				}
			}
		} catch (Throwable throwable) {
			Logger.logException(throwable);
		}
		return null;
	}

	/**
	 * Sends the map as a form body, signed like getJson, with the same null results on failure.
	 */
	public static JSONObject postJson(String url, Map<String, String> request) {
		String paramUrl = String.format("%s%s", getBaseUrl(), url);
		Logger.logDebug(LOG_TAG, paramUrl);
		// This loop and the request build run before the try block, so an exception thrown while
		// building the form body is not caught here and reaches the caller instead of producing
		// null.
		FormBody.Builder builder = new FormBody.Builder();
		for (Map.Entry<String, String> entry : request.entrySet()) {
			builder.add(entry.getKey(), entry.getValue());
		}
		Request httpRequest = new Request.Builder()
				.url(paramUrl)
				.post(builder.build())
				.build();
		OkHttpClient okHttpClient = new OkHttpClient.Builder().
				addInterceptor(new RequestSigner(WudiCoupon.sdkKey)).build();
		Call call = okHttpClient.newCall(httpRequest);
		try (Response response = call.execute()) {
			if (response.isSuccessful()) {
				ResponseBody responseBody = response.body();
				if (responseBody != null) {
					String result = responseBody.string();
					return new JSONObject(result);
				}
			}
		} catch (Throwable throwable) {
			Logger.logException(throwable);
		}
		return null;
	}




	public static void fetchCashHistory(final ApiResponseListener listener) {
		// Same blocking flow as getJson; the listener is called exactly once, success or not.
		final JSONObject result = getJson(CouponApi.PATH_CASH_HISTORY);
		// Here a missing code defaults to -1, so only an explicit 0 counts as success.
		boolean success = result != null && result.optInt("code", -1) == 0;
		// On failure the listener gets an empty string rather than null.
		String data = "";
		if (success) {
			data = result.optString("data");
		}
		// Posting hands the result to the SDK handler, so the listener does not run on this
		// network thread.
		WudiCoupon.postToMainThread(new CashHistoryResponseTask(listener, success, data));
	}


	/**
	 * stat is sent as a number string. A null amount is sent as the text "null".
	 */
	public static void reportPay(String transId, int stat, String currencyAmt) {

		Map<String, String> request = new HashMap<>();
		request.put("trans_id", transId);
		request.put("success", String.valueOf(stat));
		request.put("currency_amount", String.valueOf(currencyAmt));
		// The result is only logged; the caller gets no value back and no listener is notified.
		JSONObject json = postJson(PATH_PAY, request);
		// optInt defaults to 0, so a reply without a code is logged as success.
		if (json != null && json.optInt("code") == 0) {
			Logger.logDebug(LOG_TAG, "pay success.");
		} else {
			Logger.logDebug(LOG_TAG, "pay failure.");
		}

	}


	public static void fetchCashList(final ApiResponseListener listener) {
		// Same flow as fetchCashHistory against the cash list path: one callback, with "" data
		// when the code is not an explicit 0.
		final JSONObject result = getJson(CouponApi.PATH_CASH_LIST);
		boolean success = result != null && result.optInt("code", -1) == 0;
		String data = "";
		if (success) {
			data = result.optString("data");
		}

		WudiCoupon.postToMainThread(new CashListResponseTask(listener, success, data));
	}



	public static void sendPhoneCode(String phone, ApiResponseListener listener) {
		Map<String, String> request = new HashMap<>();
		request.put("phone", phone);
		// Sends the same wallet balance snapshot as WudiCoupon.openCouponPage. With no wallet
		// list, the "wallets" field is omitted.
		if (WudiCoupon.wallets != null) {
			// Builds a name-to-balance object, e.g. wallets [{"name":"gold"},{}] gives
			// {"gold":<balance>}; entries without a name are skipped and a repeated name keeps the
			// last balance.
			JSONObject object = new JSONObject();
			for (int i = 0; i < WudiCoupon.wallets.length(); i++) {
				JSONObject wallet = WudiCoupon.wallets.optJSONObject(i);
				if (wallet != null) {
					String name = wallet.optString("name");
					if (!TextUtils.isEmpty(name)) {
						try {
							// If sdkHandler is null or getBalance throws, the Throwable is
							// swallowed and only that wallet is left out, so the request still
							// goes out, possibly with an empty object.
							String balance = WudiCoupon.sdkHandler.getBalance(name);
							object.put(name, balance);
						} catch (Throwable ignored) {

						}
					}
				}
			}
			// Sent as compact JSON text inside a single form field.
			request.put("wallets", object.toString());
		}

		boolean success = false;
		String data = "";
		int code = -1;
		JSONObject json = postJson(CouponApi.PATH_CASH_START, request);
		if (json != null) {
			// Without a response, code stays -1 and data stays "". Data is read only when the code
			// is 0.
			code = json.optInt("code", -1);
			success = code == 0;
			data = success ? json.optString("data") : data;
		}

		// The code goes to the listener as a string: "-1" when no response was parsed, otherwise
		// the server's value.
		WudiCoupon.postToMainThread(new PhoneCodeResponseTask(listener, success, data, String.valueOf(code)));
	}


	/**
	 * Mirrors reportPay against PATH_RETURN; the outcome is only logged.
	 */
	public static void reportReturn(String transId, int stat, String currencyAmt) {
		Map<String, String> request = new HashMap<>();
		request.put("trans_id", transId);
		request.put("success", String.valueOf(stat));
		request.put("currency_amount", String.valueOf(currencyAmt));
		JSONObject json = postJson(PATH_RETURN, request);
		// As in reportPay, a reply with no code counts as success.
		if (json != null && json.optInt("code") == 0) {
			Logger.logDebug(LOG_TAG, "return success.");
		} else {
			Logger.logDebug(LOG_TAG, "return failure.");
		}

	}

	public static void commitCash(String phone, String address, String code, String goodId, final ApiResponseListener listener) {
		Map<String, String> request = new HashMap<>();
		request.put("phone", phone);
		request.put("address", address);
		request.put("code", code);
		request.put("good_id", goodId);
		// Blocking, like the other calls; the listener is always notified exactly once.
		JSONObject result = postJson(PATH_CASH_COMMIT, request);
		int codeNumber = -1;
		boolean success;
		if (result != null) {
			codeNumber = result.optInt("code", -1);
		}
		// Only an explicit code 0 succeeds. With no response, codeNumber stays -1.
		success = codeNumber == 0;
		if (success) {
			// result now points at the data object; when data is missing no orders sync is posted
			// but the success result still is.
			result = result.optJSONObject("data");
			if (result != null) {
				// The orders sync is posted before the listener's result to the same handler, so
				// it runs first.
				JSONArray array = result.optJSONArray("orders");
				//同步订单
				WudiCoupon.postToMainThread(new OrdersSyncTask(array));
			}
		}
		// codeNumber is sent as text, e.g. "-1" when the request produced no JSON.
		WudiCoupon.postToMainThread(new CashCommitResponseTask(listener, success, String.valueOf(codeNumber)));
	}



}
