/*
 * Drives PlayerActivity under Robolectric from open to close. Each test builds a campaign, starts
 * the player through PlayRun, and then advances the paused main looper with idle to move video
 * time forward. A MockWebServer, set up before each test, answers /icon.png with a small PNG and
 * every other path with code 1, and requested reads the recorded requests to check which calls
 * were made. The listener registered on WudiInterstitially writes started, completed, clicked and
 * closed into events, so tests assert the exact order of callbacks. Most tests call
 * reportAge(true) first so that the age dialog does not hold playback.
 */
package com.zenrovik.ads.internal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.zenrovik.ads.R;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.WudiInterstitialListener;
import com.zenrovik.ads.WudiInterstitially;
import com.zenrovik.ads.internal.model.Campaign;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    final List<String> events = new ArrayList<>();
    /**
     * Paths already taken from the server's queue. takeRequest removes each request once it is
     * read, so they are kept here, and a later check in the same test still sees earlier paths.
     */
    final List<String> paths = new ArrayList<>();
    final WudiInterstitialListener listener = new WudiInterstitialListener() {
        @Override
        public void onInterstitialLoadSuccess() {
        }

        @Override
        public void onInterstitialStarted() {
            events.add("started");
        }

        @Override
        public void onInterstitialCompleted() {
            events.add("completed");
        }

        @Override
        public void onInterstitialClicked() {
            events.add("clicked");
        }

        @Override
        public void onInterstitialClosed() {
            events.add("closed");
        }
    };

    @Before
    public void setUp() throws Exception {
        // Every request except the icon gets the same {"code":1} body. The icon must be real PNG
        // bytes, so that the ImageView ends up with a drawable.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                boolean icon = request.getPath().equals("/icon.png");
                return new MockResponse().setBody(icon ? icon() : new Buffer().writeUtf8("{\"code\":1}"));
            }
        });
        server.start();
        // BASE_URL is set before WudiAd.init so that the SDK's calls go to the mock server.
        ApiManager.BASE_URL = server.url("/").toString();
        WudiAd.init(app, null);
        // Initialization completes asynchronously, so this sleeps and runs the due main-thread
        // tasks, up to 500 times 10 ms.
        for (int i = 0; i < 500 && !WudiAd.isSdkInitialized(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        WudiInterstitially.addInterstitialListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        WudiInterstitially.removeInterstitialListener(listener);
        // Waits for a load that is still running, such as the one started when a video ends, so
        // that it does not hit a server that is already shut down.
        for (int i = 0; i < 500 && Interstitial.getInstance().isLoading(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        server.shutdown();
    }

    @Test
    public void opensOnlyAPlayableCampaignAndPlaysIt() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        // open with downloaded false deletes the video file, and the activity then finishes at
        // once instead of playing.
        assertTrue(open(1, 0, false).get().isFinishing());

        ActivityController<PlayerActivity> controller = open(1, 0, true);
        PlayerActivity player = controller.get();
        assertEquals("Title", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Desc", ((TextView) player.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("Install", player.mediaButton.getText().toString());
        // apkReceiver is registered for the ApkDownloaded broadcast while the player is shown, and
        // it is gone after destroy, as checked at the end.
        assertTrue(hasReceiver(player));
        ImageView icon = player.findViewById(R.id.img_icon);
        // The icon is fetched over HTTP and then set on the main thread, so this polls with sleeps
        // and looper runs.
        for (int i = 0; i < 500 && icon.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertNotNull(icon.getDrawable());
        // One second of looper time lets playback start. By then started has fired exactly once
        // and an impression report has been sent.
        idle(1000);
        assertTrue(((SimpleExoPlayer) player.getPlayer()).isPlaying());
        assertEquals(Arrays.asList("started"), events);
        assertTrue(requested("/api/report/impression"));
        controller.pause().stop().destroy();
        assertFalse(hasReceiver(player));
    }

    @Test
    public void controlsFollowTheVideoAndTakeTheAdsClick() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        PlayerActivity player = open(1, 0, true).get();
        idle(3000);
        assertEquals(View.VISIBLE, player.progressBar.getVisibility());
        assertEquals(3000, player.progressBar.getProgress());
        // Progress and max are in milliseconds of video: after idling 3000 ms the progress is 3000
        // and the max is the full duration.
        assertEquals((int) SimpleExoPlayer.DURATION_MS, player.progressBar.getMax());

        player.volumeButton.performClick();
        assertEquals(0f, ((SimpleExoPlayer) player.getPlayer()).getVolume(), 0);
        assertTrue(player.volumeButton.isSelected());

        // The bottom frame starts just below the screen; a tap slides it up.
        int height = player.videoFrame.getHeight();
        // The frame's top edge first sits at the video frame's bottom. For a 1000 px video frame
        // and a 200 px bottom frame, Y goes from 1000 to 800 after the tap and one second of
        // animation.
        assertEquals(height, player.bottomFrame.getY(), 0);
        player.videoFrame.performClick();
        idle(1000);
        assertEquals(height - player.bottomFrame.getHeight(), player.bottomFrame.getY(), 0);

        // Child 3 of videoFrame and the media button each add one clicked event. Back mid-video
        // leaves the player open.
        player.videoFrame.getChildAt(3).performClick();
        player.mediaButton.performClick();
        assertEquals(Arrays.asList("started", "clicked", "clicked"), events);
        player.onBackPressed();
        assertFalse(player.isFinishing());
    }

    @Test
    public void theEndShowsTheEndCardAndLoadsTheNext() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        PlayerActivity player = open(1, 0, true).get();
        // Idling for the full DURATION_MS runs the video to its end. This swaps the progress bar
        // for the end card, media and close buttons, and starts the next list load.
        idle(SimpleExoPlayer.DURATION_MS);
        assertEquals(View.VISIBLE, player.endCardImage.getVisibility());
        assertEquals(View.VISIBLE, player.mediaButton.getVisibility());
        assertEquals(View.VISIBLE, player.closeButton.getVisibility());
        assertEquals(View.GONE, player.progressBar.getVisibility());
        assertEquals(Arrays.asList("started", "completed"), events);
        assertTrue(requested("/api/interstitial/list"));
    }

    @Test
    public void ageDialogPausesUntilAnswered() throws Exception {
        // reportAge is not called here, so the age dialog is shown and the video stays paused
        // through a second of looper time.
        PlayerActivity player = open(1, 0, true).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        idle(1000);
        SimpleExoPlayer video = (SimpleExoPlayer) player.getPlayer();
        assertFalse(video.isPlaying());

        // Answering yes marks the age as collected in ResourceManager and resumes playback.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertTrue(ResourceManager.getInstance().isAgeCollected());
        assertTrue(video.isPlaying());
    }

    @Test
    public void privacyOpensThePolicyAndClosingTellsTheHost() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        ActivityController<PlayerActivity> controller = open(1, 0, true);
        PlayerActivity player = controller.get();
        idle(SimpleExoPlayer.DURATION_MS);
        player.privacyButton.performClick();
        // The privacy button starts WebViewActivity with the policy URL as its data; it does not
        // load the policy inside the player.
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals("http://www.privacy.example/files/android/privacy_policy.html", policy.getDataString());

        // close finishes the activity, but closed is checked only after destroy, where it must be
        // the last event.
        player.closeButton.performClick();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("closed", events.get(events.size() - 1));
    }

    @Test
    public void closeShowsAtTheEndOrAfterThePlayTimeForUiType2() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        // UI type 1: no close until the end card.
        PlayerActivity one = open(1, 0, true).get();
        idle(10000);
        assertEquals(View.GONE, one.closeButton.getVisibility());
        one.onBackPressed();
        assertFalse(one.isFinishing());
        idle(SimpleExoPlayer.DURATION_MS);
        one.onBackPressed();
        assertTrue(one.isFinishing());

        // UI type 2: close after the 2 s play time; it jumps to the end card, then closes.
        PlayerActivity two = open(2, 0, true).get();
        idle(1000);
        assertEquals(View.GONE, two.closeButton.getVisibility());
        two.onBackPressed();
        assertFalse(two.isFinishing());
        idle(1000);
        assertEquals(View.VISIBLE, two.closeButton.getVisibility());
        // For type 2, back while close is visible does not finish the activity. It releases the
        // player and jumps to the end card, and only the close button then finishes.
        two.onBackPressed();
        assertEquals(View.VISIBLE, two.endCardImage.getVisibility());
        assertTrue(two.isPlayerReleased());
        assertFalse(two.isFinishing());
        two.closeButton.performClick();
        assertTrue(two.isFinishing());
    }

    @Test
    public void unmuteRestoresTheSavedVolume() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        PlayerActivity player = open(1, 0, true).get();
        idle(1000);
        SimpleExoPlayer video = (SimpleExoPlayer) player.getPlayer();
        video.setVolume(0.3f);
        player.volumeButton.performClick();
        player.volumeButton.performClick();
        assertEquals(1f, video.getVolume(), 0);
        assertFalse(player.volumeButton.isSelected());

        // Once the video has ended only the icon changes.
        idle(SimpleExoPlayer.DURATION_MS);
        player.volumeButton.performClick();
        assertTrue(player.volumeButton.isSelected());
        assertEquals(1f, video.getVolume(), 0);
    }

    @Test
    public void endType7ShowsTheHtmlEndCardWithACountdown() throws Exception {
        ResourceManager.getInstance().reportAge(true);
        // End type 7 puts ResourceManager's cached WebView in child 3 of videoFrame, loads the
        // end_card URL into it and leaves the image end card hidden.
        PlayerActivity player = open(1, 7, true).get();
        idle(SimpleExoPlayer.DURATION_MS);
        View card = player.videoFrame.getChildAt(3);
        assertSame(ResourceManager.getInstance().getCacheWebView(app), card);
        assertEquals(server.url("/end.png").toString(), shadowOf((WebView) card).getLastLoadedUrl());
        assertEquals(View.GONE, player.endCardImage.getVisibility());
        TextView countdown = player.findViewById(R.id.tv_close);
        // The countdown starts at 5 when the video ends and drops by one each second. It reads 1
        // after 4000 ms, and the close button appears once the fifth second has passed.
        assertEquals("5", countdown.getText().toString());
        idle(4000);
        assertEquals("1", countdown.getText().toString());
        assertEquals(View.GONE, player.closeButton.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, player.closeButton.getVisibility());
        assertEquals(Arrays.asList("started", "completed"), events);
    }

    /**
     * Opens the player as showInterstitial does, for a campaign whose video is downloaded or not.
     */
    ActivityController<PlayerActivity> open(int uiType, int endType, boolean downloaded) throws Exception {
        // Every media URL points at the mock server, but only /icon.png gets real content.
        JSONObject media = new JSONObject().put("video_url", server.url("/v.mp4"))
                .put("end_card", server.url("/end.png")).put("icon", server.url("/icon.png"))
                .put("title", "Title").put("description", "Desc").put("button_text", "Install");
        Campaign campaign = new Campaign();
        campaign.deserialize(new JSONObject().put("ad_id", "a1").put("type", uiType).put("end_type", endType)
                .put("play_time", 2).put("media", media).toString(), Campaign.class);
        // Whether the file exists is what counts as downloaded here, so an empty file is enough,
        // and deleting it makes the campaign unplayable.
        File video = campaign.getMedia().getStorageFile();
        video.getParentFile().mkdirs();
        if (downloaded) {
            video.createNewFile();
        } else {
            video.delete();
        }
        // PlayRun starts the activity through the application, so the started Intent is taken from
        // the shadow and built into a fully set-up PlayerActivity.
        new PlayRun(campaign, 1).run();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /**
     * Compresses an 8 by 8 bitmap to PNG, giving valid image bytes for the icon response.
     */
    static Buffer icon() {
        Buffer png = new Buffer();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        return png;
    }

    boolean hasReceiver(PlayerActivity player) {
        return shadowOf(app).getReceiversForIntent(new Intent("com.zenrovik.ads.ApkDownloaded"))
                .contains(player.apkReceiver);
    }

    /**
     * Reads requests until the path is seen or none arrives within 2 seconds, so a path that is
     * never requested costs about 2 s.
     */
    boolean requested(String path) throws InterruptedException {
        RecordedRequest request;
        while (!paths.contains(path) && (request = server.takeRequest(2, TimeUnit.SECONDS)) != null) {
            paths.add(request.getPath());
        }
        return paths.contains(path);
    }

    /**
     * Advances the main looper's clock by ms and runs every task due in that time; idle(0) runs
     * only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
