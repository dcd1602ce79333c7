/*
 * Robolectric tests that drive WudiCoupon against a MockWebServer acting as the coupon backend,
 * with Host as the app's SdkHandler. setUp clears the SDK's static state and points both base URLs
 * at the server. The dispatcher records each request as decoded text and replies with whatever
 * body a test has put under that path. Tests call SDK methods, then use await to run the paused
 * main looper until a log entry or result appears, and req to take the matching request and check
 * its form fields. login is the usual first step for anything that needs an initialized SDK.
 */
package com.zenrovik.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WudiCouponTest {

    /**
     * KEY signs requests and orders; AUTH is the authorization that OK hands back, which order()
     * also puts in front of the text it hashes.
     */
    static final String KEY = "key1";
    static final String AUTH = "auth1";
    /**
     * The intent action the advertising-id lookup binds to; login makes it unbindable so the SDK
     * has to use its own id.
     */
    static final String GMS = "com.google.android.gms.ads.identifier.service.START";
    /**
     * A successful guest login: code 0, authorization AUTH, server user id s1, one wallet named
     * gold, and a style whose title and bar color reach the coupon screen.
     */
    static final String OK = "{\"code\":0,\"data\":{\"authorization\":\"" + AUTH + "\",\"user_id\":\"s1\","
            + "\"wallets\":[{\"name\":\"gold\"}],\"style\":{\"title\":\"Shop\",\"topBarColor\":\"#ff0000\"}}}";

    /** The host app's handler: records every call, answers a balance of 9.5. */
    static class Host implements SdkHandler {
        /**
         * Written from the SDK's threads and read from the test thread, hence the copy-on-write
         * list; the last test compares its entries in order.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        public void onInitialized(boolean stat) {
            // The last word records whether the callback ran on the main looper; login waits for
            // it to be true.
            log.add("init " + stat + " " + onMain());
        }

        public String getBalance(String wallet) {
            return "9.5";
        }

        public boolean handlerPay(String transId, String method, double amt) {
            // add always returns true for this list, so every pay is accepted.
            return log.add("pay " + transId + " " + method + " " + amt);
        }

        public boolean handlerReturn(String transId, String method, double amt) {
            return log.add("return " + transId + " " + method + " " + amt);
        }

        public void onEvent(String eventName) {
            log.add("event " + eventName);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Each answer becomes "ok result code onMain", so the expected strings below end in true when
     * the answer came on the main thread.
     */
    final ApiResponseListener listener = (ok, result, code) -> results.add(ok + " " + result + " " + code + " " + onMain());
    /**
     * Reply bodies keyed by encoded path; a path with no entry gets a 404.
     */
    final Map<String, String> replies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // The SDK keeps its state in statics that outlive a test; without this reset a later test
        // would find init already started or a user already logged in.
        WudiCoupon.initStarted.set(false);
        WudiCoupon.sdkInitialized.set(false);
        WudiCoupon.mainHandler = null;
        WudiCoupon.authorization = null;
        AdvertisingId.Holder.instance = null;
        CouponPrefs.cachedCouponData = null;
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                try {
                    // Decoding makes form bodies readable, so tests can match text such as
                    // wallets={"gold":"9.5"} directly.
                    requests.add(URLDecoder.decode(r.getMethod() + " " + r.getPath() + " " + r.getBody().readUtf8(), "UTF-8"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                String body = replies.get(r.getRequestUrl().encodedPath());
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // Both URLs point at the server, whichever one the build picks.
        CouponApi.BASE_URL_DEBUG = CouponApi.BASE_URL_RELEASE = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static boolean onMain() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * SDK callbacks are posted to the main looper, which Robolectric keeps paused, so each round
     * runs 10 ms of its scheduled work and sleeps 5 ms of real time for network threads; the test
     * fails after 10 s of wall time.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Waits for the next request that starts with the given method and path, and takes it. */
    String req(final String start) throws Exception {
        final String[] found = new String[1];
        await(() -> {
            for (String r : requests) {
                // Removing the match means a second req for the same path waits for a new request
                // instead of taking the old one.
                if (r.startsWith(start) && requests.remove(r)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    void login(String reply, boolean expected) throws Exception {
        replies.put("/api/user/guest", reply);
        // With the id service unbindable, the SDK falls back to an id of its own.
        shadowOf(app).declareActionUnbindable(GMS);
        WudiCoupon.init(app, KEY, "u1", host);
        // Waits until onInitialized has reported the expected result on the main thread.
        await(() -> host.log.contains("init " + expected + " true"));
    }

    @Test
    public void initLogsInWithPlayServicesIdAfterBadCallsAreRetried() throws Exception {
        // A null context, an empty key and an empty user id are each refused before initStarted is
        // set, so a later valid call can still start.
        WudiCoupon.init(null, KEY, "u1", host);
        WudiCoupon.init(app, "", "u1", host);
        WudiCoupon.init(app, KEY, "", host);
        assertFalse(WudiCoupon.initStarted.get());

        // Answers the id service's calls: transaction 1 gets the string gaid-1, and any other gets
        // an int 0, each after a no-exception header.
        Binder gms = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("gaid-1");
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(GMS).setPackage("com.google.android.gms"), new ComponentName("com.google.android.gms", "Ads"), gms);
        replies.put("/api/user/guest", OK);
        WudiCoupon.init(app, KEY, "u1", host);
        await(() -> host.log.contains("init true true"));

        String form = req("POST /api/user/guest");
        assertTrue(form, form.contains("user_id=u1") && form.contains("idfa=gaid-1") && form.contains("signature="));
        assertTrue(WudiCoupon.isSdkInitialized());
        assertEquals(AUTH, WudiCoupon.authorization);
        assertEquals("s1", WudiCoupon.loggedInUserId);
        assertEquals("Shop", WudiCoupon.style.optString("title"));
    }

    @Test
    public void initFallsBackToNewThenSavedIdAndFailsWhenRefusedOrUnreachable() throws Exception {
        // Code 1 fails the login, but only after the SDK has made, saved and sent its own wudi_
        // id.
        login("{\"code\":1}", false);
        String id = CouponPrefs.getSavedAdvertisingId();
        assertTrue(id, id.startsWith("wudi_") && req("POST /api/user/guest").contains("idfa=" + id));
        assertFalse(WudiCoupon.isSdkInitialized());

        host.log.clear();
        // Drops the in-memory id and stops the server, so the next login cannot connect and fails,
        // and the id it reloads must be the saved one, not a new one.
        AdvertisingId.Holder.instance = null;
        server.shutdown();
        login(OK, false);
        assertEquals(id, AdvertisingId.Holder.getAdvertisingId());
    }

    @Test
    public void startCouponOpensGoUrlWithBalancesAndStyleOnlyAfterInit() throws Exception {
        // Before init, startCoupon opens nothing.
        WudiCoupon.startCoupon("gold");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        login(OK, true);
        WudiCoupon.startCoupon("gold");
        WudiCoupon.startCouponToTarget("g7");
        WudiCoupon.startCouponToHistory();
        // The starts only show up after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns the latest start first: the history start (currency
        // mine), then the target with good_id g7, then the plain gold start, which is checked in
        // full.
        assertEquals("mine", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("currency"));
        assertEquals("g7", shadowOf(app).getNextStartedActivity().getData().getQueryParameter("good_id"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CouponActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/api/user/go", intent.getData().getPath());
        // Built from the host's getBalance answer for each wallet named in the login reply.
        assertEquals("{\"gold\":\"9.5\"}", intent.getData().getQueryParameter("wallets"));
        assertEquals("gold", intent.getData().getQueryParameter("currency"));
        assertEquals("s1", intent.getData().getQueryParameter("user_id"));
        assertEquals("Shop", intent.getStringExtra("title"));
        // #ff0000 comes back as the opaque int 0xFFFF0000, with full alpha added to the RGB.
        assertEquals(0xFFFF0000, intent.getIntExtra("topBarColor", 0));
    }

    @Test
    public void cashCallsReachTheirPathsSignedAndAnswerOnTheHandlerThread() throws Exception {
        login(OK, true);
        replies.put("/api/cash/start", "{\"code\":0,\"data\":\"sent\"}");
        replies.put("/api/cash/commit", "{\"code\":0,\"data\":{}}");
        replies.put("/api/cash/list", "{\"code\":0,\"data\":\"[1]\"}");
        replies.put("/api/cash/history", "{\"code\":0,\"data\":\"[2]\"}");

        WudiCoupon.sendPhoneCode("555", listener);
        String r = req("POST /api/cash/start");
        assertTrue(r, r.contains("phone=555") && r.contains("wallets={\"gold\":\"9.5\"}") && r.contains("signature="));
        WudiCoupon.cashCommit("9999", "86", "555", "g1", listener);
        r = req("POST /api/cash/commit");
        assertTrue(r, r.contains("phone=555&") && r.contains("code=9999&") && r.contains("address=86&")
                && r.contains("good_id=g1&") && r.contains("signature="));
        // Waiting for both answers before the next call keeps results in call order.
        await(() -> results.size() == 2);
        WudiCoupon.getCashList(listener);
        assertTrue(req("GET /api/cash/list?").contains("signature="));
        await(() -> results.size() == 3);
        WudiCoupon.getCashHistory(listener);
        assertTrue(req("GET /api/cash/history?").contains("signature="));
        await(() -> results.size() == 4);
        // Each entry is ok, result, code and main-thread flag: start's data string becomes the
        // result with code 0, commit's object data gives an empty result, and the two GETs report
        // their data with an empty code.
        assertEquals("[true sent 0 true, true  0 true, true [1]  true, true [2]  true]", results.toString());
    }

    @Test
    public void onlyCodeZeroSucceedsForCashCallsWhileLoginTakesAMissingCode() throws Exception {
        // A login reply with no code still succeeds.
        login("{\"data\":{\"authorization\":\"a\"}}", true);
        replies.put("/api/cash/list", "{\"data\":\"x\"}");
        replies.put("/api/cash/start", "{\"code\":7,\"data\":\"x\"}");
        WudiCoupon.getCashList(listener);
        await(() -> results.size() == 1);
        WudiCoupon.sendPhoneCode("555", listener);
        await(() -> results.size() == 2);
        // No reply is registered for commit, so it gets a 404.
        WudiCoupon.cashCommit("1", "86", "555", "g1", listener);
        await(() -> results.size() == 3);
        // The list call with no code fails with an empty result and code, code 7 fails with code
        // 7, and the 404 fails with -1, all answered on the main thread.
        assertEquals("[false   true, false  7 true, false  -1 true]", results.toString());
    }

    /**
     * Signs orders the way the SDK checks them: keys sorted, joined as k=v with &, AUTH before and
     * KEY after, hashed with SHA-1 into 40 hex digits. For t1 the hashed text starts
     * auth1app_user_id=u1&currency=gold&price=2.5&trans_id=t1. A non-null signature replaces the
     * real one.
     */
    static JSONObject order(String type, String id, String user, String udid, String signature) throws Exception {
        JSONObject o = new JSONObject().put("type", type).put("trans_id", id).put("currency", "gold")
                .put("price", 2.5).put("app_user_id", user).put("udid", udid);
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        Collections.sort(keys);
        StringBuilder b = new StringBuilder(AUTH);
        for (String k : keys) {
            // No & goes before the first pair, because nothing has been added after AUTH yet.
            b.append(b.length() > AUTH.length() ? "&" : "").append(k).append('=').append(o.optString(k));
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((b + KEY).getBytes("UTF-8"));
        // %040x keeps leading zeros, so the hex is always 40 characters long.
        return o.put("signature", signature != null ? signature : String.format("%040x", new BigInteger(1, sha1)));
    }

    @Test
    public void ordersSignedForThisUserAndDeviceApplyOnceAcrossRestarts() throws Exception {
        // getUdid needs the context and sdkKey before init has run, so both are set by hand.
        WudiCoupon.appContext = app;
        WudiCoupon.sdkKey = KEY;
        String udid = CouponPrefs.getUdid();
        // Only t1 should apply: t2 is for user u2, t3 for device d2, and t4 has a bad signature.
        JSONArray orders = new JSONArray().put(order("pay", "t1", "u1", udid, null))
                .put(order("pay", "t2", "u2", udid, null)).put(order("pay", "t3", "u1", "d2", null))
                .put(order("pay", "t4", "u1", udid, "bad"));
        login(OK.replace("\"wallets\"", "\"orders\":" + orders + ",\"wallets\""), true);
        String r = req("POST /api/pay");
        // The pay report carries the host's getBalance answer, 9.5.
        assertTrue(r, r.contains("trans_id=t1") && r.contains("success=1") && r.contains("currency_amount=9.5"));

        replies.put("/api/cash/commit", "{\"code\":0,\"data\":{\"orders\":["
                + order("pay", "t1", "u1", udid, null) + "," + order("return", "r1", "u1", udid, null) + "]}}");
        // t1 comes again with the commit and is reported to /api/pay again, but the final host log
        // shows it is not paid twice; r1 is new and is returned.
        WudiCoupon.cashCommit("1", "86", "555", "g1", listener);
        req("POST /api/pay");
        assertTrue(req("POST /api/return").contains("trans_id=r1"));

        // Drops the cached data and checks that the stored coupon_data holds no r1, so whatever
        // stops a second return of r1 is not kept there.
        CouponPrefs.cachedCouponData = null;
        assertFalse(app.getSharedPreferences("wudi_coupon", 0).getString("coupon_data", "").contains("r1"));
        WudiCoupon.startCoupon("gold");
        shadowOf(Looper.getMainLooper()).idle();
        CouponActivity activity = Robolectric.buildActivity(CouponActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The page's bridge, as registered under the name AndroidCoupon.
        CouponActivity.JsBridge bridge = (CouponActivity.JsBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidCoupon");
        bridge.dealOrder("[" + order("return", "r1", "u1", udid, null) + "]");
        assertTrue(req("POST /api/return").contains("trans_id=r1"));
        // The host saw one pay and one return: the repeats of t1 and r1 reached the server but not
        // the handler.
        assertEquals("[init true true, pay t1 gold 2.5, return r1 gold 2.5]", host.log.toString());
    }
}
