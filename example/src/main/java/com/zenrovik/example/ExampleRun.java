package com.zenrovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.AttributionServer;
import stubs.server.CouponServer;

/**
 * Runs MainActivity under Robolectric against the stand-in servers of stubs, on 127.0.0.1, and prints
 * each step. Robolectric plays the device: it runs the main looper and opens the screens the SDKs start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    static final List<String> STEPS = Arrays.asList("coupon init: true", "coupon pay", "pay success.",
            "opened com.zenrovik.coupon.CouponActivity", "attribution reportLogin: true");

    public static void main(String[] args) throws Exception {
        CouponServer coupon = new CouponServer(MainActivity.COUPON_SDK_KEY);
        AttributionServer attribution = new AttributionServer(MainActivity.ATTRIBUTION_APP_KEY, MainActivity.ATTRIBUTION_SECRET);
        System.setProperty("example.coupon", coupon.start());
        System.setProperty("example.attribution", attribution.start());
        Result result = JUnitCore.runClasses(ExampleRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        coupon.stop();
        attribution.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final List<String> printed = new ArrayList<>();

    @Test
    public void run() throws Exception {
        CouponApi.BASE_URL_PRIMARY = System.getProperty("example.coupon");
        MainActivity.attributionDomain = System.getProperty("example.attribution").replaceAll("/$", "");
        // A device without Play services: the SDKs fall back to their own advertising ids.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildActivity(MainActivity.class).setup();

        long end = System.currentTimeMillis() + 30000;
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(printed.size(), ShadowLog.getLogs().size())) {
                print(item.tag + ": " + item.msg);
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                Robolectric.buildActivity(screen, started).setup();
                print("opened " + screen.getName() + " " + started.getData());
            }
            Thread.sleep(20);
        }
        if (!done()) {
            throw new AssertionError("missing steps");
        }
    }

    private void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    private boolean done() {
        for (String step : STEPS) {
            boolean seen = false;
            for (String line : printed) {
                seen |= line.contains(step);
            }
            if (!seen) {
                return false;
            }
        }
        return true;
    }
}
