/*
 * Robolectric tests for the Attribution SDK in package ad.attribution, which share one static
 * MockWebServer and one init, so they depend on name order. a_ makes the advertising id service
 * unbindable, so init must fall back to a generated id with the wudi_ prefix, which a fresh
 * PlayServicesIdProvider then returns unchanged. b_ checks that each report reaches both the
 * per-call and the global listener and sends a signed form, reusing await and assertSigned from
 * the other attribution test. c_ checks that a response cut mid-body is reported as a failure.
 */
package ad.attribution;

import static com.zenrovik.attribution.AttributionTest.assertSigned;
import static com.zenrovik.attribution.AttributionTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older SDK: its own id provider, method names and signing code. One init for the class. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AttributionTest {
    /**
     * Started only in a_, so b_ and c_ fail when run alone.
     */
    static final MockWebServer server = new MockWebServer();
    /**
     * Static because JUnit builds a new instance per test; a_ stores the id and b_ compares it
     * against the idfa field.
     */
    static String id;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh list per test, so every await count starts at zero.
     */
    final List<String> got = new ArrayList<>();

    @Test
    public void a_initWithoutPlayServicesGeneratesAndKeepsId() throws Exception {
        // Any bindService for this action now fails, which forces the generated-id path.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        Attribution.init(app, "http://127.0.0.1:" + server.getPort(), "key2", "secret2", () -> got.add("init"));
        await(got, 1);
        assertTrue(Attribution.isInitialized());
        id = AdIdStore.getAdvertisingId();
        assertTrue(id, id.startsWith("wudi_"));
        assertEquals(id, new PlayServicesIdProvider(app).getAdvertisingId());
    }

    @Test
    public void b_reportsReachBothListenersSigned() throws Exception {
        // One response per call, served in the order the three reports arrive.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("ok"));
        Attribution.setGlobalListener((tag, ok, body) -> got.add("global " + tag + " " + ok + " " + body));
        ResultListener call = (tag, ok, body) -> got.add("call " + tag);
        Attribution.reportLoginWithListener(call);
        await(got, 2);
        Attribution.reportImpressionWithListener("banner", "{}", call);
        await(got, 4);
        Attribution.fetchConfiguration("color", call);
        await(got, 6);
        // Sorted because the global and the per-call callbacks can arrive in either order.
        Collections.sort(got);
        assertEquals("[call getConfiguration, call reportImpression, call reportLogin, global getConfiguration true ok, "
                + "global reportImpression true ok, global reportLogin true ok]", got.toString());
        // takeRequest returns requests in arrival order, which matches issue order here because
        // each report was awaited before the next.
        assertEquals(id, assertSigned(server.takeRequest(), "key2", "secret2").get("idfa"));
        assertEquals("banner", assertSigned(server.takeRequest(), "key2", "secret2").get("type"));
        assertEquals("color", assertSigned(server.takeRequest(), "key2", "secret2").get("key"));
    }

    @Test
    public void c_bodyCutMidwayIsAFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("ok, cut").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Attribution.reportLoginWithListener((tag, ok, body) -> got.add(tag + " " + ok + " " + body));
        await(got, 1);
        // The failed read leaves an empty body, hence nothing after "false ".
        assertEquals("reportLogin false ", got.get(0));
    }
}
