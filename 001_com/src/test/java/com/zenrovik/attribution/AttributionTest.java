/*
 * Robolectric tests for the Attribution SDK against a local MockWebServer: init validation, the
 * advertising id read from a faked Play Services binder, and the login, impression and
 * configuration reports sent as signed forms, with results delivered on the main looper to a
 * per-call and a global listener. b_init installs a dispatcher that answers "ok" plus the request
 * path, 500 for key=bad and a mid-body disconnect for key=cut, so later tests can tell from the
 * body which endpoint was hit. Order matters: a_ runs before any init, b_ starts the server and
 * initializes, and the rest reuse that state. await, form and assertSigned are public because the
 * ad.attribution test imports them.
 */
package com.zenrovik.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.appsflyer.AppsFlyerLib;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Attribution's state is static: one init for the class, so the tests run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttributionTest {
    /**
     * Default credentials; b_init's successful init and assertSigned both use them.
     */
    static final String KEY = "key1", SECRET = "secret1";
    /**
     * Started in b_init; tests after it depend on that.
     */
    static final MockWebServer server = new MockWebServer();
    /**
     * Captured in b_init so c_reportLogin can compare the af_id field.
     */
    static String afId;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh list per test instance, so each await count starts at zero.
     */
    final List<String> got = new ArrayList<>();

    /** Idles the main looper, where the SDK posts its callbacks, until n results came. */
    public static void await(List<?> got, int n) throws InterruptedException {
        // A 10 second deadline keeps a missing callback from hanging the run.
        long end = System.currentTimeMillis() + 10000;
        while (got.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the SDK's worker threads make progress between idles.
            Thread.sleep(5);
        }
        // Fails on too few after the deadline and also on extra results that arrived before the
        // loop exited.
        assertEquals(n, got.size());
    }

    public static Map<String, String> form(RecordedRequest r) throws Exception {
        Map<String, String> m = new TreeMap<>();
        // Splits on & and then on the first =, so a value containing = stays whole; encoded &
        // (%26) cannot split a field, e.g. type=a+b decodes to "a b".
        for (String kv : r.getBody().readUtf8().split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
        }
        return m;
    }

    /** What a server recomputes: the fields but app_key and signature, sorted and encoded, then app_key, then the secret. */
    public static Map<String, String> assertSigned(RecordedRequest r, String key, String secret) throws Exception {
        Map<String, String> m = form(r);
        // Example: fields nonce=n and type "a b" give "nonce=n&type=a+b&app_key=key1secret1"; keys
        // follow TreeMap order and URLEncoder turns a space into +.
        TreeMap<String, String> fields = new TreeMap<>(m);
        String signature = fields.remove("signature");
        assertEquals(key, fields.remove("app_key"));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        sb.append("app_key=").append(key).append(secret);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
        // %032X gives uppercase hex zero-padded to 32 digits, the form the signature is compared
        // in.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), signature);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), m.get("bundle_id"));
        // The timestamp is in seconds and must be within 60 of the local clock.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(m.get("timestamp"))) < 60);
        return m;
    }

    @Before
    public void setUp() {
        // Reset before every test so the global listener appends to this instance's list.
        Attribution.setListener((tag, ok, body) -> got.add("global " + tag + " " + ok + " " + body));
        // Fakes the advertising id service: transaction code 1 replies "gaid-1", every other code
        // replies int 0, each after writeNoException.
        Binder playServices = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) reply.writeString("gaid-1"); else reply.writeInt(0);
                return true;
            }
        };
        // Robolectric routes bindService for this intent to the fake binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdIdService"), playServices);
    }

    private static String lastLog() {
        // Returns the newest message logged under the "WudiAttribution" tag; throws if none was
        // logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WudiAttribution");
        return logs.get(logs.size() - 1).msg;
    }

    private void add(String tag, boolean ok, String body) {
        got.add("call " + tag + " " + ok + " " + body);
    }

    @Test
    public void a_beforeInitOnlyLogs() {
        // A null context keeps init from succeeding, and its callback never fires.
        Attribution.init(null, "http://127.0.0.1:1", KEY, SECRET, () -> got.add("init"));
        Attribution.reportLogin(this::add);
        Attribution.reportImpression("t", "d", this::add);
        Attribution.getConfiguration("k", this::add);
        // Idling proves nothing was posted: calls before init produce no callback, only a log
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Attribution.isInitialized());
        assertTrue(got.isEmpty());
        assertTrue(lastLog().contains("please call [WudiAttribution.init] first"));
    }

    @Test
    public void b_init() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The body is cloned so reading it here does not consume it before the test's own
                // form and takeRequest checks.
                if (r.getBody().clone().readUtf8().contains("key=cut")) {
                    return new MockResponse().setBody("ok, cut").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
                }
                return r.getBody().clone().readUtf8().contains("key=bad")
                        ? new MockResponse().setResponseCode(500) : new MockResponse().setBody("ok" + r.getPath());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String domain = "http://127.0.0.1:" + server.getPort();
        // Empty key and null secret are rejected; the log echoes both values as they were passed.
        Attribution.init(app, domain, "", null, null);
        assertFalse(Attribution.isInitialized());
        assertTrue(lastLog().contains("(app_key is ) (secret_key is null)"));
        // The callback records whether it ran on the main looper; "init true" is expected.
        Attribution.init(app, domain, KEY, SECRET, () -> got.add("init " + (Looper.myLooper() == Looper.getMainLooper())));
        await(got, 1);
        assertEquals("init true", got.get(0));
        assertTrue(Attribution.isInitialized());
        // Stored from the fake binder's transaction code 1 reply.
        assertEquals("gaid-1", AdvertisingIdStorage.loadAdvertisingId());
        afId = AppsFlyerLib.getInstance().getAppsFlyerUID(app);
    }

    @Test
    public void c_reportLogin() throws Exception {
        Attribution.reportLogin(this::add);
        // The listener-less overload still reaches the global listener, giving three results for
        // two requests.
        Attribution.reportLogin();
        await(got, 3);
        Collections.sort(got);
        assertEquals("[call reportLogin true ok/api/login, global reportLogin true ok/api/login, "
                + "global reportLogin true ok/api/login]", got.toString());
        for (int i = 0; i < 2; i++) {
            // Both requests carry the same af_id, idfa and timezone fields.
            Map<String, String> m = form(server.takeRequest());
            assertEquals(afId, m.get("af_id"));
            assertEquals("gaid-1", m.get("idfa"));
            assertEquals(TimeZone.getDefault().getID(), m.get("timezone"));
        }
    }

    @Test
    public void d_reportImpression() throws Exception {
        Attribution.reportImpression("banner", "{\"ecpm\":1.5}", this::add);
        await(got, 2);
        Collections.sort(got);
        assertEquals("[call reportImpression true ok/api/ad_worth, global reportImpression true ok/api/ad_worth]", got.toString());
        Map<String, String> m = form(server.takeRequest());
        assertEquals("banner", m.get("type"));
        assertEquals("{\"ecpm\":1.5}", m.get("impression_data"));
        // Without a per-call listener only the global one fires, so the count goes from 2 to 3.
        Attribution.reportImpression("banner", "x");
        await(got, 3);
        assertEquals("/api/ad_worth", server.takeRequest().getPath());
    }

    @Test
    public void e_getConfiguration() throws Exception {
        // Only "bad" reaches the server; its 500 reply gives false with an empty body to both
        // listeners, and the empty key adds no callback.
        Attribution.getConfiguration("", this::add);
        Attribution.getConfiguration("bad", this::add);
        await(got, 2);
        Collections.sort(got);
        assertEquals("[call getConfiguration false , global getConfiguration false ]", got.toString());
        assertEquals("bad", form(server.takeRequest()).get("key"));
        Attribution.getConfiguration("color");
        await(got, 3);
        assertEquals("global getConfiguration true ok/api/configuration", got.get(2));
        assertEquals("color", form(server.takeRequest()).get("key"));
    }

    @Test
    public void f_signature() throws Exception {
        // Identical inputs sent twice; a space, & and = in the values test the encoding, and the
        // two nonces must differ.
        Attribution.reportImpression("a b", "{\"v\":\"x&y=z\"}");
        Attribution.reportImpression("a b", "{\"v\":\"x&y=z\"}");
        await(got, 2);
        Map<String, String> m1 = assertSigned(server.takeRequest(), KEY, SECRET);
        Map<String, String> m2 = assertSigned(server.takeRequest(), KEY, SECRET);
        assertNotEquals(m1.get("nonce"), m2.get("nonce"));
    }

    @Test
    public void g_bodyCutMidwayIsAFailure() throws Exception {
        // key=cut triggers the disconnect, so the partial "ok, cut" body is dropped and both
        // listeners get false with an empty body.
        Attribution.getConfiguration("cut", this::add);
        await(got, 2);
        Collections.sort(got);
        assertEquals("[call getConfiguration false , global getConfiguration false ]", got.toString());
    }
}
