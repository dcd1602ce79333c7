/*
 * Runs the SDK end to end under Robolectric against a MockWebServer that records every request and
 * answers the list call with a campaign list. The tests go through init, then load, check, show
 * and play, and read what reached the server through take, which removes each matched request so
 * later waits see only new ones. The main looper is idled by hand, so posted callbacks and timed
 * loads run only when a test lets them. ResourceManager and Interstitial are singletons shared
 * across tests, which is why setUp resets the country and clock offset.
 */
package com.zenrovik.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.Context;
import android.os.Looper;

import com.zenrovik.ads.internal.core.ApiManager;
import com.zenrovik.ads.internal.core.DynamicApiImpl;
import com.zenrovik.ads.internal.core.Interstitial;
import com.zenrovik.ads.internal.core.PlayerActivity;
import com.zenrovik.ads.internal.core.ResourceApi;
import com.zenrovik.ads.internal.core.ResourceManager;
import com.zenrovik.ads.internal.player.DynamicApiFactory;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WudiAdTest {

    /**
     * a5 and a9 (HTML end card) are cached; a2's app is installed.
     */
    static final String CAMPAIGNS = "{'code':0,'time':NOW,'country':'US','data':{'group':2,'videos':["
            + "{'ad_id':'a5','bundle_id':'com.five','ecpm':'5',"
            + "'media':{'video_url':'URL/video/5'}},"
            + "{'ad_id':'a9','bundle_id':'com.nine','ecpm':'9','end_type':7,"
            + "'media':{'video_url':'URL/video/9','end_card':'URL/end/9'}},"
            + "{'ad_id':'a2','bundle_id':'com.installed','ecpm':'2','media':{'video_url':'URL/video/2'}}]}}";

    final MockWebServer server = new MockWebServer();
    /**
     * Thread-safe list: the dispatcher adds from the server's thread while take scans and removes
     * on the test thread.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    final Counter listener = new Counter();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's thread reads it; a test may swap in a different reply.
     */
    volatile String listBody = CAMPAIGNS;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // NOW becomes the current time so the campaigns are fresh. URL becomes this
                // server's base without its trailing slash, so "URL/video/5" gets a single slash.
                // Single quotes become JSON's double quotes, and every other path gets an empty
                // object.
                String body = request.getPath().startsWith("/api/interstitial/list")
                        ? listBody.replace("NOW", String.valueOf(System.currentTimeMillis()))
                        .replace("URL", server.url("").toString().replaceAll("/$", "")).replace('\'', '"')
                        : "{}";
                return new MockResponse().setBody(body);
            }
        });
        server.start();
        // Must be set before anything calls ApiManager, so that all reports reach the mock server.
        ApiManager.BASE_URL = server.url("/").toString();
        ResourceManager.getInstance().setCountry(null);
        // Brings the clock offset back to about zero after a test that moved it.
        ResourceManager.getInstance().onServerTimeFetched(System.currentTimeMillis());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed";
        // com.installed is installed, so the load treats a2's app as present.
        shadowOf(app.getPackageManager()).installPackage(installed);
        WudiInterstitially.addInterstitialListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        WudiInterstitially.removeInterstitialListener(listener);
        // Lets any load still running finish before the server shuts, so it cannot fail into the
        // next test.
        await(() -> !Interstitial.getInstance().isLoading());
        server.shutdown();
    }

    @Test
    public void initLoadsTheDexOnceAndCallsTheListener() throws Exception {
        DynamicApiFactory.CURRENT_API.set(null);
        // Undoes any earlier init so this test starts with no dex and no init flag; the load asked
        // for before init sends nothing, as the final request count shows.
        WudiAd.sdkInitialized.set(false);
        WudiInterstitially.loadInterstitial();
        final int[] calls = new int[2];
        // A load that fails only logs.
        WudiAd.init(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return null;
            }
        }, stat -> calls[0]++);
        // INITIALIZING drops back once the failed load ends.
        await(() -> !DynamicApiFactory.INITIALIZING.get());
        assertNull(DynamicApiFactory.getApi());

        // The loader waits on this lock, so the second init comes while loading.
        synchronized (DynamicApiFactory.class) {
            WudiAd.init(app, stat -> calls[1]++);
            WudiAd.init(app, stat -> calls[1]++);
        }
        // Two inits, yet exactly one of the two listeners is called; the idle flushes any late
        // post before counting.
        await(() -> calls[1] > 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, calls[0]);
        assertEquals(1, calls[1]);
        assertTrue(WudiAd.isSdkInitialized());
        assertTrue(DynamicApiFactory.getApi() instanceof DynamicApiImpl);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loadCachesCampaignsDownloadsVideosAndSchedulesTheNextLoad() throws Exception {
        DynamicApiFactory.CURRENT_API.set(null);
        // Kept until the dex has loaded, then handed over.
        Counter early = new Counter();
        WudiInterstitially.addInterstitialListener(early);
        load();
        // One load event per downloaded video, a5 and a9; a2 brings none.
        assertEquals(2, early.loaded);
        String first = take("/api/interstitial/list");
        // The first list request carries flag=0 and device info but no country, since setUp
        // cleared it.
        assertTrue(first.contains("flag=0") && first.contains("device_info=") && !first.contains("country="));
        // a2 is reported as disliked because its app is installed; the imei part is cut off before
        // comparing.
        assertEquals("ad_ids=a2", take("/api/report/dislike").replaceAll("&imei=.*", ""));
        take("/video/5");
        take("/video/9");

        listBody = "{'code':0,'time':NOW,'country':'US','data':{'videos':[]}}";
        WudiInterstitially.loadInterstitial();
        // The second request carries flag=1 and the country the first reply gave.
        assertTrue(take("/api/interstitial/list").startsWith("flag=1&country=US"));
        await(() -> !Interstitial.getInstance().isLoading());
        // Nothing is sent after 119 seconds; the next list request comes at 120, and without
        // device info.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals(0, requests.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(take("/api/interstitial/list").contains("device_info="));
    }

    @Test
    public void hasInterstitialOffersAFreshCampaignThatBidsEnough() throws Exception {
        load();
        assertTrue(WudiInterstitially.hasInterstitial());
        // The best ecpm held is 9, below the asked 20, so none is offered and a lost bid for a9 at
        // 20.0 is reported.
        assertFalse(WudiInterstitially.hasInterstitial(20));
        assertTrue(take("/api/report/bidding").startsWith("ad_id=a9&sub_task_id=&ecpm=20.0&win=0"));

        // Moving the server clock 31 minutes ahead ages the cached campaigns past what
        // hasInterstitial accepts, so it answers false and starts a new list load; clearing first
        // makes take wait for that one.
        ResourceManager.getInstance().onServerTimeFetched(System.currentTimeMillis() + 31 * 60 * 1000L);
        requests.clear();
        assertFalse(WudiInterstitially.hasInterstitial());
        take("/api/interstitial/list");
    }

    @Test
    public void showReportsTheWonBidPreloadsTheEndCardAndOpensThePlayer() throws Exception {
        load();
        // A floor of 6 leaves only a9 (ecpm 9) eligible, since a5's 5 is too low.
        assertTrue(WudiInterstitially.hasInterstitial(6));
        WudiInterstitially.showInterstitial();
        Intent intent = nextPlayer();
        // group comes from the reply's data.group.
        assertEquals(2, intent.getIntExtra("group", 0));
        assertEquals(server.url("/end/9").toString(), ((ResourceApi) intent.getParcelableExtra("campaign")).getUIEndCard());
        assertEquals(server.url("/end/9").toString(),
                shadowOf(ResourceManager.getInstance().getCacheWebView(app)).getLastLoadedUrl());
        assertTrue(take("/api/report/bidding").startsWith("ad_id=a9&sub_task_id=&ecpm=6.0&win=1"));
        // a9 has left the pool.
        assertFalse(WudiInterstitially.hasInterstitial(6));
    }

    @Test
    public void playerEventsReachTheAdServer() throws Exception {
        load();
        WudiInterstitially.hasInterstitial(6);
        WudiInterstitially.showInterstitial();
        ResourceApi api = nextPlayer().getParcelableExtra("campaign");
        api.dispatchPlayerStarted(null, "UA");
        assertTrue(take("/api/report/impression").startsWith("ad_id=a9&sub_task_id=&user_agent=UA"));
        assertEquals(1, listener.started);

        assertTrue(api.isPlayable());
        // A network error is sent as a PlayerError log line and makes the campaign unplayable.
        api.dispatchPlayerError(null, "lost", true);
        assertTrue(take("/api/report/log").startsWith("tag=PlayerError&msg=lost"));
        assertFalse(api.isPlayable());
    }

    /**
     * Inits the SDK and loads until both cached campaigns' videos are downloaded.
     */
    void load() throws Exception {
        boolean[] initialized = new boolean[1];
        WudiAd.init(app, stat -> initialized[0] = stat);
        await(() -> initialized[0]);
        WudiInterstitially.loadInterstitial();
        await(() -> listener.loaded == 2);
    }

    Intent nextPlayer() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Waits for a request to the path and returns its body.
     */
    String take(String path) throws Exception {
        RecordedRequest[] found = new RecordedRequest[1];
        await(() -> {
            for (RecordedRequest request : requests) {
                if (request.getPath().equals(path)) {
                    requests.remove(request);
                    found[0] = request;
                    return true;
                }
            }
            return false;
        });
        return found[0].getBody().readUtf8();
    }

    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // About five seconds in all: 500 rounds of a main-looper idle and a 10 ms sleep.
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static class Counter implements WudiInterstitialListener {
        int loaded;
        int started;

        @Override
        public void onInterstitialLoadSuccess() {
            loaded++;
        }

        @Override
        public void onInterstitialStarted() {
            started++;
        }

        @Override
        public void onInterstitialCompleted() {
        }

        @Override
        public void onInterstitialClicked() {
        }

        @Override
        public void onInterstitialClosed() {
        }
    }
}
