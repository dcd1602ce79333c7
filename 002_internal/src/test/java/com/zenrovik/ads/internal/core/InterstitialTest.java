/*
 * Checks Interstitial under Robolectric: onResponse turns a parsed ad-server answer into the delay
 * in milliseconds before the next load, and hasInterstitial says whether a downloaded campaign
 * meets a given bid. Test answers are written as JSON with single quotes by campaign and model,
 * and model parses them into the same generic type that Interstitial is declared with. A recording
 * AdReportApi collects bidding and dislike reports as strings in reports, so the tests can assert
 * on both their text and their order. JUnit builds a new instance for each test, so reports starts
 * empty every time.
 */
package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.ServerModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * A video URL on port 1 of the loopback address, where no server is started, so downloads from
     * it fail; the second test relies on this.
     */
    static final String NO_SERVER = "http://127.0.0.1:1/video";

    final List<String> reports = new ArrayList<>();
    /**
     * Only bidding and dislike reports are recorded. Impressions and log lines are dropped so they
     * cannot disturb the string comparisons.
     */
    final AdReportApi reporter = new AdReportApi() {
        @Override
        public void reportBidding(Campaign campaign, String ecpm, boolean win) {
            reports.add("bid " + campaign.getAd_id() + " " + ecpm + " " + win);
        }

        @Override
        public void reportDislike(List<Campaign> campaigns) {
            reports.add("dislike " + campaigns.size());
        }

        @Override
        public void reportImpression(Campaign campaign, String userAgent) {
        }

        @Override
        public void log(String tag, String message) {
        }
    };

    @Test
    public void onResponseReturnsTheDelayBeforeTheNextLoad() throws Exception {
        // The shadow package manager now reports com.installed as installed. The second answer
        // relies on this: its only campaign is dropped and nothing is left to cache.
        WudiAd.appContext = RuntimeEnvironment.getApplication();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.installed";
        shadowOf(WudiAd.appContext.getPackageManager()).installPackage(installed);

        // Cached: no next load. Nothing cached: one minute. No campaigns: two.
        assertEquals(0, new Interstitial(reporter).onResponse(model("{'code':0,'data':{'videos':[" + campaign("a", "com.new", "1", NO_SERVER) + "]}}")));
        assertEquals(60000, new Interstitial(reporter).onResponse(model("{'code':0,'data':{'videos':[" + campaign("b", "com.installed", "1", NO_SERVER) + "]}}")));
        // The single dislike report names one campaign and comes from b's installed bundle; a's
        // answer added no report at all.
        assertEquals("[dislike 1]", reports.toString());
        Interstitial interstitial = new Interstitial(reporter);
        assertEquals(120000, interstitial.onResponse(model("{'code':0,'data':{'videos':[]}}")));
        // An answer with code 0 but no data gives the same two minutes as an empty video list.
        assertEquals(120000, interstitial.onResponse(model("{'code':0}")));
        // Other codes: one minute up to 10000, none above.
        assertEquals(60000, interstitial.onResponse(model("{'code':10000}")));
        assertEquals(60000, interstitial.onResponse(model("{'code':-1}")));
        // 10001 is the first code above the boundary, and it gives 0, the same "no next load" as a
        // cached campaign.
        assertEquals(0, interstitial.onResponse(model("{'code':10001}")));
    }

    @Test
    public void biddingOffersOnlyDownloadedCampaignsThatBidEnough() throws Exception {
        WudiAd.appContext = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("video"));
        server.start();
        // a bids 5 and b bids 9. a's URL is NO_SERVER, so only b's video, which the mock server
        // serves once, can be downloaded.
        Interstitial interstitial = new Interstitial(reporter);
        interstitial.onResponse(model("{'code':0,'data':{'videos':[" + campaign("a", "com.a", "5", NO_SERVER)
                + "," + campaign("b", "com.b", "9", server.url("/b").toString()) + "]}}"));

        // a's video fails to download, so only b plays; a bid equal to b's wins, 0 asks nothing.
        boolean has = false;
        // The download finishes asynchronously, so this polls for up to about five seconds (500
        // times 10 ms) until b can be offered at 9.
        for (int i = 0; i < 500 && !has; i++) {
            Thread.sleep(10);
            has = interstitial.hasInterstitial(9);
        }
        assertTrue(has);
        assertFalse(interstitial.hasInterstitial(0));
        assertFalse(interstitial.hasInterstitial(9.5));
        // Only the 9.5 check produced a report: a losing bid for b, with win false. The calls with
        // 9 and 0 left nothing.
        assertEquals("[bid b 9.5 false]", reports.toString());
        server.shutdown();
    }

    /**
     * Builds one campaign's JSON with single quotes, which model turns into double quotes. ecpm is
     * kept as a quoted string.
     */
    static String campaign(String id, String bundle, String ecpm, String videoUrl) {
        return "{'ad_id':'" + id + "','bundle_id':'" + bundle + "','ecpm':'" + ecpm
                + "','media':{'video_url':'" + videoUrl + "'}}";
    }

    /**
     * Takes the type argument from Interstitial's generic superclass, so the parse always follows
     * the type Interstitial declares. The quotes are swapped before deserializing.
     */
    static ServerModel<ServerModel.Data<List<Campaign>>> model(String json) throws Exception {
        // The type the ad server's answer is read as.
        Type type = ((ParameterizedType) Interstitial.class.getGenericSuperclass()).getActualTypeArguments()[0];
        ServerModel<ServerModel.Data<List<Campaign>>> model = new ServerModel<>();
        model.deserialize(json.replace('\'', '"'), type);
        return model;
    }
}
