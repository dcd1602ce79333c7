/*
 * Prepares web content for display. wrapView nests a view inside a full-size frame above a hidden
 * cover layer, and configure turns on script, storage, window, geolocation and file-access
 * settings for a WebView, applying the version-dependent ones in a guarded step.
 */
package web.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zenrovik.coupon.Logger;

public class WebViewHelper {

    private static String logTag = "i";

    /**
     * Returns a new frame that the caller must attach. The view passed in must not already have a
     * parent, or addView throws IllegalStateException.
     */
    public static FrameLayout wrapView(Context context, View view) {
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frame = new FrameLayout(context);
        FrameLayout cover = new FrameLayout(context);
        cover.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        cover.setVisibility(View.GONE);
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        container.addView(view);
        // The cover is added first, so it draws beneath the container. It is GONE, so it takes no
        // space and draws nothing until it is made visible.
        frame.addView(cover, coverParams);
        frame.addView(container);
        return frame;
    }

    private static void disableZoomControls(WebSettings settings) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
    }

    /**
     * setMediaPlaybackRequiresUserGesture exists only from API 17, the version check guards it,
     * and the lint suppression covers the call.
     */
    @SuppressLint({"NewApi"})
    private static void disableMediaGestureRequirement(WebSettings settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
    }

    /**
     * Overview mode together with a wide viewport fits a page to the screen width. Geolocation
     * data is kept in the app's private database directory.
     */
    public static void configure(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(
                webView.getContext().getDir("database", Context.MODE_PRIVATE).getPath());
        webSettings.setDomStorageEnabled(true);
        // These two steps are guarded, so a failure there is only logged. The settings applied
        // above it stay in effect.
        try {
            disableZoomControls(webSettings);
            disableMediaGestureRequirement(webSettings);
        } catch (Throwable th) {
            Logger.logError(logTag, "setWebSettings - " + th.toString());
        }
    }

}
