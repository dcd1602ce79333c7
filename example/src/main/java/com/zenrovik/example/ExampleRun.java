/*
 * Drives a scripted end-to-end run of the example app under Robolectric and checks that the
 * expected steps appear in the printed output. run points the three SDKs at local servers, builds
 * MainActivity, and then loops on 100 ms of looper time. On each pass it prints new log lines
 * whose tag contains Wudi, builds any activities that were started, enters the SMS code once the
 * coupon server has sent one, and clicks yes on a showing dialog. The loop returns when
 * missingSteps is empty and fails after 60 seconds of wall time. main runs the same test outside a
 * test runner and exits with 0 or 1.
 */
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
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import stubs.server.AdServer;
import stubs.server.AttributionServer;
import stubs.server.CouponServer;

/**
 * Runs MainActivity under Robolectric against the stand-in servers of stubs, on 127.0.0.1, and prints
 * each step: the SDKs' and the app's log lines, and what the device and its user do. This class plays
 * both: it runs the main looper, opens the screens the SDKs start, answers their dialogs with yes and
 * enters the cash-out code that the coupon server sent to the user's phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    /** The steps to be printed; one listed twice must be printed twice. */
    static final List<String> STEPS = Arrays.asList("coupon init: true", "coupon pay T", "pay success.",
            "opened CouponActivity", "coupon cash list: true [{", "coupon phone code: true", "entered the SMS code",
            "coupon cash commit G1: true", "coupon pay C", "pay success.", "coupon cash history: true [{",
            "attribution reportLogin: true", "attribution reportImpression: true {\"code\":0",
            "attribution getConfiguration: true {\"code\":0",
            "interstitial loaded", "opened PlayerActivity", "interstitial started",
            "interstitial completed");

    public static void main(String[] args) throws Exception {
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Every line printed so far; missingSteps searches these for the expected steps.
     */
    private final List<String> printed = new ArrayList<>();
    /**
     * How many ShadowLog entries were already handled, so that each pass prints only the new ones.
     */
    private int logged;

    @Test
    public void run() throws Exception {
        // The servers know the app by the keys it was given.
        CouponServer coupon = new CouponServer(MainActivity.COUPON_SDK_KEY);
        AttributionServer attribution = new AttributionServer(MainActivity.ATTRIBUTION_APP_KEY, MainActivity.ATTRIBUTION_SECRET);
        AdServer ads = new AdServer();
        // The SDKs' settings for their servers, as a host's build would set them.
        CouponApi.BASE_URL_DEBUG = coupon.start();
        ApiManager.BASE_URL = ads.start();
        // The attribution domain is passed without its trailing slash.
        MainActivity.attributionDomain = attribution.start().replaceAll("/$", "");
        try {
            run(coupon);
        } finally {
            coupon.stop();
            attribution.stop();
            ads.stop();
        }
    }

    private void run(CouponServer coupon) throws Exception {
        // A fixed ANDROID_ID gives the SDKs a device id to read.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // A device without Play services: the SDKs fall back to their own advertising ids.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean entered = false;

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
            // Drains all started intents first. Inserting each one at index 0 reverses the order
            // in which they were taken before the screens are built.
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(0, intent);
            }
            for (Intent intent : started) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                print("opened " + screen.getSimpleName() + (intent.getData() != null ? " " + intent.getData() : ""));
                Robolectric.buildActivity(screen, intent).setup();
            }
            // The user reads the SMS that the coupon server sent to the phone and enters its code.
            String code = coupon.lastCodeSentTo(MainActivity.PHONE);
            // entered makes the cash-out run only once, even if a code is still reported on later
            // passes.
            if (code != null && !entered) {
                entered = true;
                print("entered the SMS code " + code);
                main.cashOut(code);
            }
            // Only the latest alert dialog is checked on each pass; if it is showing, it is
            // answered with its positive button.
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
            // Counts a step's occurrences by splitting the joined output on it: splitting "a X b
            // X" on X with limit -1 gives 3 parts, so X occurs 2 times. A step listed twice, such
            // as "pay success.", needs two occurrences. Quoting keeps characters like [ and {
            // literal.
            if (all.split(Pattern.quote(step), -1).length - 1 < Collections.frequency(STEPS, step) && !missing.contains(step)) {
                missing.add(step);
            }
        }
        return missing;
    }
}
