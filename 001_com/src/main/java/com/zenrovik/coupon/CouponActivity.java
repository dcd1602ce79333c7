/*
 * Full-screen page that shows the web page at the launching intent's data URI under a custom top
 * bar with a title and a close button, plus a thin progress bar. onCreate builds the views from
 * intent extras. The web view is paused, resumed and destroyed along with the activity, and
 * closing always reports "onCouponClosed". Page JavaScript reaches the app through JsBridge,
 * registered as AndroidCoupon, which forwards events, URLs and orders and returns the SDK key and
 * authorization.
 */
package com.zenrovik.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class CouponActivity extends Activity {
    public static final String TAG = "CouponActivity";

    public WebView webView;

    public ProgressBar progressBar;

    /**
     * All sizes arrive already converted to pixels. The title is centered in the bar. The close
     * button has only vertical centering, so it sits at the bar's start edge, tinted with
     * closeColor.
     */
    private FrameLayout createTopBar(int topBarHeight, int topBarColor, int closeSize, int closeColor, String title, int titleColor, int titleSize) {
        FrameLayout topBarContainer = new FrameLayout(this);
        topBarContainer.setBackgroundColor(topBarColor);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                topBarHeight
        );
        topBarContainer.setLayoutParams(layoutParams);

        TextView textView = new TextView(this);
        textView.setAlpha(0.8f);
        textView.setText(title);
        textView.setTextColor(titleColor);
        // titleSize is already in pixels from spToPx, so COMPLEX_UNIT_PX keeps it from being
        // scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textLayoutParams.gravity = Gravity.CENTER;
        topBarContainer.addView(textView, textLayoutParams);

        // close button
        ImageView closeButton = new ImageView(this);
        closeButton.setImageResource(R.drawable.coupon_close_white);
        closeButton.setColorFilter(closeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(
                closeSize,
                closeSize
        );
        closeButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        topBarContainer.addView(closeButton, closeButtonLayoutParams);

        closeButton.setOnClickListener(new CloseClickListener(this));
        return topBarContainer;
    }

    /**
     * The page starts loading immediately. topMargin equals the top bar height, so the web content
     * starts below the bar instead of under it.
     */
    @SuppressLint("JavascriptInterface")
    private WebView createWebView(Uri uri, int topMargin) {
        WebView webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);

        // js 交互相关
        webView.addJavascriptInterface(new JsBridge(), "AndroidCoupon");

        webView.setWebViewClient(new CouponWebViewClient(this));
        webView.setWebChromeClient(new CouponWebChromeClient(this));

        Logger.logDebug(TAG, uri.toString());
        webView.loadUrl(uri.toString());

        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webViewLayoutParams.topMargin = topMargin;
        webView.setLayoutParams(webViewLayoutParams);
        return webView;
    }

    private ProgressBar createProgressBar(int progressBgColor, int progressColor, int progressHeight, int topBarHeight) {
        // Passing 0 for both style arguments gives a bar with no theme style, so the drawables set
        // below fully define its look.
        ProgressBar progressBar = new ProgressBar(this, null, 0, 0);
        progressBar.setIndeterminate(false);

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(progressBgColor);

        GradientDrawable progressDrawable = new GradientDrawable();
        progressDrawable.setColor(progressColor);
        // The progress layer is clipped horizontally from the start edge, so its visible width
        // follows the bar's level. With max 100, progress 40 shows 40 percent of the width.
        ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        Drawable[] drawables = new Drawable[]{backgroundDrawable, clipDrawable};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        // The standard background and progress ids let ProgressBar find which layer to clip as
        // progress changes.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        progressBar.setProgressDrawable(layerDrawable);
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                progressHeight
        );
        // The top margin places the bar along the bottom edge of the top bar, over the top of the
        // web view.
        progressBarLayoutParams.topMargin = topBarHeight;
        progressBar.setMax(100);
        progressBar.setLayoutParams(progressBarLayoutParams);
        return progressBar;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation. At density 2.625, 44 dp gives
     * 115.5 + 0.5 = 116 px, and 2 dp gives 5.25 + 0.5 = 5 px.
     */
    private int dpToPx(float dps) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (displayMetrics.density * dps + 0.5f);
    }

    /**
     * Uses the same rounding with scaledDensity, which follows the user's font scale as well as
     * screen density.
     */
    private int spToPx(float sp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (displayMetrics.scaledDensity * sp + 0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = null;
        if (intent != null) {
            uri = intent.getData();
        }
        // Without a data URI there is nothing to show, so the activity finishes with no content
        // and webView stays null.
        if (uri != null) {
            setContentView(createContentView(uri));
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // The close event fires even when onCreate finished early; the null check guards that
        // case.
        super.onDestroy();
        WudiCoupon.notifyEvent("onCouponClosed");
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding the lifecycle to the web view lets it pause and resume its own processing
        // together with the activity.
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    private View createContentView(Uri uri) {
        Intent intent = getIntent();
        // Integer size extras are taken as dp or sp and converted here; color extras are ARGB ints
        // used as given. A missing title extra falls back to "COUPONS".
        int topBarHeight = dpToPx(intent.getIntExtra("topBarHeight", 56));
        int topBarColor = intent.getIntExtra("topBarColor", 0xFF000C2F);
        int closeSize = dpToPx(intent.getIntExtra("closeSize", 44));
        int closeColor = intent.getIntExtra("closeColor", 0xFF0231C6);
        String title = intent.getStringExtra("title") != null ? intent.getStringExtra("title") : "COUPONS";
        int titleColor = intent.getIntExtra("titleColor", Color.WHITE);
        int titleSize = spToPx(intent.getIntExtra("titleSize", 24));
        int progressBgColor = intent.getIntExtra("progressBgColor", Color.TRANSPARENT);
        int progressColor = intent.getIntExtra("progressColor", 0xFF1656FF);
        int progressHeight = dpToPx(intent.getIntExtra("progressHeight", 2));

        // 创建一个FrameLayout作为根布局
        FrameLayout containerView = new FrameLayout(this);
        ViewGroup.LayoutParams frameLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        containerView.setLayoutParams(frameLayoutParams);

        FrameLayout topBar = createTopBar(topBarHeight, topBarColor, closeSize, closeColor, title, titleColor, titleSize);
        // The order of addView calls sets the drawing order: the progress bar, added last, draws
        // over the web view's top edge.
        containerView.addView(topBar);

        webView = createWebView(uri, topBarHeight);
        containerView.addView(webView);

        progressBar = createProgressBar(progressBgColor, progressColor, progressHeight, topBarHeight);
        containerView.addView(progressBar);

        return containerView;
    }

    final class JsBridge {
        final CouponActivity activity = CouponActivity.this;

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void postEvent(String eventName) {
            WudiCoupon.notifyEvent(eventName);
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void openUrl(String url) {
            // View and activity work must run on the UI thread, so the task is queued there
            // instead of running on the bridge thread.
            CouponActivity.this.runOnUiThread(new OpenUrlTask(JsBridge.this, url));
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void dealOrder(String order) {
            WudiCoupon.postToMainThread(new ProcessOrdersTask(JsBridge.this, order));
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public String getSdkKey() {
            // A null value is returned to JavaScript as an empty string, so the page always
            // receives a string.
            String sdkKey = WudiCoupon.sdkKey;
            return sdkKey == null ? "" : sdkKey;
        }

        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public String getAuthorization() {
            String authorization = WudiCoupon.authorization;
            return authorization == null ? "" : authorization;
        }
    }
}
