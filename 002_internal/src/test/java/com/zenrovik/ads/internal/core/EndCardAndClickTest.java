/*
 * Checks the player screen's resources and clicks under Robolectric: end-card preloading into the
 * shared web view, icon fetching with rounded corners and the memory cache, and what a click
 * starts, whether a store link, a page, or a downloaded APK handed to the installer. Campaigns are
 * built from JSON by campaign and shown through showPlayer, and each wait polls with the main
 * looper idled so posted work runs.
 */
package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.image.CornerRadiusTag;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.player.DynamicApiFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class EndCardAndClickTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void endCardPreloadsIntoSharedViewAndIconShowsRounded() throws Exception {
        ResourceManager manager = ResourceManager.getInstance();
        manager.preload(app, "http://127.0.0.1/card.html");
        assertEquals("http://127.0.0.1/card.html", shadowOf(manager.getCacheWebView(app)).getLastLoadedUrl());

        Buffer png = new Buffer();
        // A real 20×20 PNG is encoded into the response body, so decoding succeeds.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(png));
        server.start();
        String url = server.url("/icon.png").toString();
        ImageView icon = new ImageView(app);
        // Radius 8 makes setImage draw a rounded copy.
        icon.setTag(new CornerRadiusTag(8));
        manager.loadImage(icon, url);
        // Polls for up to about five seconds, idling the main looper so the posted setImage runs.
        for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A view without the tag is given the fetched image itself, from memory and at once; the
        // tagged icon got a rounded copy of it.
        ImageView plain = new ImageView(app);
        manager.loadImage(plain, url);
        Bitmap fetched = ((BitmapDrawable) plain.getDrawable()).getBitmap();
        Bitmap rounded = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertNotSame(fetched, rounded);
        assertEquals(fetched.getWidth(), rounded.getWidth());
        // One request in all, because the second load came from memory.
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void clickOpensStoreOrPageAndInstallsDownloadedApk() throws Exception {
        // The screen reports its impression: to a server of this machine, which is left unanswered.
        MockWebServer reports = new MockWebServer();
        reports.start();
        // Set before init so that the impression report goes to this server.
        ApiManager.BASE_URL = reports.url("/").toString();
        WudiAd.init(app, null);
        // init loads the dex in the background, so this polls until the API is in place.
        for (int i = 0; i < 500 && DynamicApiFactory.getApi() == null; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(app);

        // With redirect "0" and a store link, the click starts an activity for that same link.
        PlayerActivity player = showPlayer("market://details?id=com.example.game", "0");
        player.mediaButton.performClick();
        assertEquals("market://details?id=com.example.game", shadowApp.getNextStartedActivity().getDataString());
        // A click dispatched for a campaign with redirect "1" starts an activity for its web
        // address.
        ResourceManager.getInstance().dispatchPlayerClicked(player, campaign("http://127.0.0.1/go", "1"));
        assertEquals("http://127.0.0.1/go", shadowApp.getNextStartedActivity().getDataString());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("apk bytes"));
        server.start();
        // With a download URL on the mock server, the click fetches the APK and the installer is
        // started with the saved file.
        player = showPlayer(server.url("/game.apk").toString(), "0");
        player.mediaButton.performClick();
        Intent installer = null;
        for (int i = 0; i < 500 && installer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            installer = shadowApp.getNextStartedActivity();
        }
        assertNotNull(installer);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's file holds exactly the bytes the server sent.
        assertEquals("apk bytes", Okio.buffer(Okio.source(new File(installer.getData().getPath()))).readUtf8());
        server.shutdown();
        reports.shutdown();
    }

    private PlayerActivity showPlayer(String downloadUrl, String redirect) throws Exception {
        Campaign campaign = campaign(downloadUrl, redirect);
        File video = campaign.getMedia().getStorageFile();
        // getStorageFile does not make the folder, so it is created before the empty video file.
        video.getParentFile().mkdirs();
        video.createNewFile();
        Intent intent = new Intent(app, PlayerActivity.class)
                .putExtra("campaign", new ResourceApiWrapper(campaign));
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static Campaign campaign(String downloadUrl, String redirect) throws Exception {
        Campaign campaign = new Campaign();
        // Values are spliced into the JSON unescaped, so neither may contain a double quote.
        campaign.deserialize("{\"download_url\":\"" + downloadUrl + "\",\"is_redirect\":\"" + redirect
                + "\",\"media\":{\"video_url\":\"http://127.0.0.1/v.mp4\"}}", Campaign.class);
        return campaign;
    }
}
