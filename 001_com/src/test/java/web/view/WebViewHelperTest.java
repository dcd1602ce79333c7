/*
 * Checks that WebViewHelper.configure turns on JavaScript, DOM storage and the wide viewport, lets
 * media play without a gesture and hides the vertical scrollbar, and that wrapView returns a frame
 * with a hidden cover and a container holding the WebView.
 */
package web.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {

    @Test
    public void configuresAndWrapsWebView() {
        Context context = RuntimeEnvironment.getApplication();
        WebView webView = new WebView(context);
        // The settings are read back right after configure returns, so that call must apply them
        // itself.
        WebViewHelper.configure(webView);

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUseWideViewPort());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertFalse(webView.isVerticalScrollBarEnabled());

        // A hidden cover first, then a container holding the view.
        FrameLayout frame = WebViewHelper.wrapView(context, webView);
        assertEquals(2, frame.getChildCount());
        assertEquals(View.GONE, frame.getChildAt(0).getVisibility());
        assertSame(webView, ((FrameLayout) frame.getChildAt(1)).getChildAt(0));
    }
}
