package com.zenrovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.zenrovik.ads.internal.core.ApiManager;
import com.zenrovik.coupon.CouponApi;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AdServer;
import stubs.server.AttributionServer;
import stubs.server.CouponServer;

/**
 * Runs MainActivity under Robolectric against the stand-in servers of stubs, on 127.0.0.1, and prints
 * each step: the SDKs' and the app's log lines, and what the device and its user do. This class plays
 * both: it runs the main looper, opens the screens the SDKs start and answers their dialogs with yes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    static final List<String> STEPS = Arrays.asList("coupon init: true", "coupon pay", "pay success.",
            "opened CouponActivity", "attribution reportLogin: true",
            "interstitial loaded", "opened PlayerActivity", "interstitial started",
            "interstitial completed");

    public static void main(String[] args) throws Exception {
        // The servers know the app by the keys it was given.
        CouponServer coupon = new CouponServer(MainActivity.COUPON_SDK_KEY);
        AttributionServer attribution = new AttributionServer(MainActivity.ATTRIBUTION_APP_KEY, MainActivity.ATTRIBUTION_SECRET);
        AdServer ads = new AdServer();
        System.setProperty("example.coupon", coupon.start());
        System.setProperty("example.attribution", attribution.start());
        System.setProperty("example.ads", ads.start());
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        coupon.stop();
        attribution.stop();
        ads.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<String> printed = new ArrayList<>();
    private int logged;

    @Test
    public void run() throws Exception {
        // The SDKs' settings for their servers, as a host's build would set them.
        CouponApi.BASE_URL_PRIMARY = System.getProperty("example.coupon");
        ApiManager.BASE_URL = System.getProperty("example.ads");
        MainActivity.attributionDomain = System.getProperty("example.attribution").replaceAll("/$", "");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A device without Play services: the SDKs fall back to their own advertising ids.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildActivity(MainActivity.class).setup();

        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (ShadowLog.LogItem item : logs.subList(logged, logs.size())) {
                if (item.tag.contains("Wudi")) {
                    print(item.tag + ": " + item.msg);
                }
            }
            logged = logs.size();
            if (missingSteps().isEmpty()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("missing steps: " + missingSteps());
            }
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            for (Intent intent : started) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                print("opened " + screen.getSimpleName() + (intent.getData() != null ? " " + intent.getData() : ""));
                Robolectric.buildActivity(screen, intent).setup();
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                print("answered \"" + shadowOf(dialog).getMessage() + "\": " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            Thread.sleep(20);
        }
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private List<String> missingSteps() {
        String all = String.join("\n", printed);
        List<String> missing = new ArrayList<>();
        for (String step : STEPS) {
            if (!all.contains(step)) {
                missing.add(step);
            }
        }
        return missing;
    }
}
