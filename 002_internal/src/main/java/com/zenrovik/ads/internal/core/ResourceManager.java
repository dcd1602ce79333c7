/*
 * Serves as the loaded SDK's initializer and as one process-wide store for what the player screen
 * shares: the country and clock offset taken from server replies, a small in-memory cache of
 * fetched images, one lazily built end-card web view, and the age answer kept in shared
 * preferences. Image fetches run on OkHttp's threads and hand bitmaps to the main thread through
 * one main-looper Handler, which also delivers the init callback. Player events it receives are
 * passed straight on to the Interstitial singleton.
 */
package com.zenrovik.ads.internal.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.WudiAd;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.UrlUtils;
import com.zenrovik.ads.internal.cache.CacheWebView;
import com.zenrovik.ads.internal.cache.WebViewCacheInterceptorInst;
import com.zenrovik.ads.internal.image.CornerRadiusTag;
import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.DownloadItem;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The loaded SDK's init and the shared resources of its player screen: country, server time,
 * images, the end card's web view, the viewer's age. Player events go to the interstitial.
 */
public class ResourceManager implements SdkInitializer, AdEventApi {
    private static final String TAG = "ResourceManager";

    /**
     * Volatile so the double-checked getInstance never hands out a half-built object.
     */
    private static volatile ResourceManager sInstance;

    public static ResourceManager getInstance() {
        if (sInstance == null) {
            synchronized (ResourceManager.class) {
                if (sInstance == null) {
                    sInstance = new ResourceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Posts to the main thread, where listener callbacks and ImageView updates have to run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient mImageClient = new OkHttpClient();
    /**
     * LruCache counts entries by default, so this keeps the eight most recently used bitmaps
     * whatever their size.
     */
    private final LruCache<String, Bitmap> mImages = new LruCache<>(8);
    private volatile String mCountry;
    private volatile long mServerTimeOffset;
    /**
     * Built on first use by getCacheWebView from the application context, so it holds no Activity.
     */
    private CacheWebView mCacheWebView;

    @Override
    public void init(Context context, final SdkInitializedListener listener) {
        // The flag is set before the callback is posted, so the listener always sees the SDK as
        // initialized; this path only ever reports true.
        WudiAd.sdkInitialized.set(true);
        Log.d(TAG, "Sdk initialized.");
        if (listener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInitialized(true);
                }
            });
        }
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    /**
     * Keeps how far the server's clock is from the device's; Utils.getTimestamp applies it.
     */
    public void onServerTimeFetched(long serverTime) {
        // Zero or less, as when a reply carries no time, keeps the last offset. Example: server at
        // 1,000,500 ms with the device at 1,000,000 gives an offset of +500.
        if (serverTime > 0) {
            mServerTimeOffset = serverTime - System.currentTimeMillis();
        }
    }

    public long getServerTimeOffset() {
        return mServerTimeOffset;
    }

    /**
     * The one web view that every end card shares; the player screen moves it into its layout.
     */
    public CacheWebView getCacheWebView(Context context) {
        if (mCacheWebView == null) {
            mCacheWebView = new CacheWebView(context.getApplicationContext());
        }
        return mCacheWebView;
    }

    /**
     * Loads the HTML end card into the shared web view before the player shows it.
     */
    public void preload(Context context, String url) {
        WebViewCacheInterceptorInst.getInstance().loadUrl(getCacheWebView(context), url);
    }

    /**
     * Fetches the icon and the end card image before the player shows them.
     */
    public void preloadImage(Campaign campaign) {
        // A null view makes loadImage fetch and cache only, so the later call with the real view
        // is served from memory.
        loadImage(null, campaign.getUIIcon());
        loadImage(null, campaign.getUIEndCard());
    }

    /**
     * Shows the image at url in the view, or with no view only fetches it. Fetched images are kept
     * in memory.
     */
    public void loadImage(final ImageView view, final String url) {
        // URLs that UrlUtils.isHttpUrl rejects are dropped without a request, and the view is left
        // as it is.
        if (!UrlUtils.isHttpUrl(url)) {
            return;
        }
        Bitmap bitmap = mImages.get(url);
        // A cache hit is set at once, on the caller's thread.
        if (bitmap != null) {
            setImage(view, bitmap);
            return;
        }
        mImageClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Image failed: " + url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Decoding runs on OkHttp's worker thread; a body that is not an image decodes to
                // null and is neither cached nor shown.
                final Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                if (bitmap != null) {
                    // The cache keeps the unrounded bitmap, so views with different corner tags
                    // can share one entry; the view itself is only touched in the posted runnable.
                    mImages.put(url, bitmap);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImage(view, bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * A CornerRadiusTag on the view rounds the image's corners by its radius.
     */
    private static void setImage(ImageView view, Bitmap bitmap) {
        if (view == null) {
            return;
        }
        if (view.getTag() instanceof CornerRadiusTag) {
            float radius = ((CornerRadiusTag) view.getTag()).radius;
            // The rounded copy is a new bitmap of the same size; whatever lies outside the rounded
            // rectangle stays transparent, and the source is left unchanged. Example: a 20×20 icon
            // with radius 8 keeps its size but loses its square corners.
            Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    radius, radius, paint);
            bitmap = rounded;
        }
        view.setImageBitmap(bitmap);
    }

    private static SharedPreferences prefs() {
        return WudiAd.getContext().getSharedPreferences("wudi_ads", Context.MODE_PRIVATE);
    }

    public boolean isAgeCollected() {
        // True once reportAge has run, whatever the answer, since only the key's presence is
        // checked.
        return prefs().contains("is_18");
    }

    public void reportAge(boolean is18) {
        prefs().edit().putBoolean("is_18", is18).apply();
    }

    /**
     * Starts the system installer on a downloaded APK: the DownloadItem of the ApkDownloaded
     * broadcast.
     */
    public void launchAppInstaller(Object apk) {
        if (!(apk instanceof DownloadItem)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Typed as an APK on a file URI so that the system installer is the activity that answers
        // it.
        intent.setDataAndType(Uri.fromFile(((DownloadItem) apk).getFile()), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the start comes from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Any failure to start it, such as no activity to handle it, is only logged.
            WudiAd.getContext().startActivity(intent);
        } catch (Throwable e) {
            Log.printStackTrace(e);
        }
    }

    @Override
    public void dispatchPlayerStarted(Activity activity, Campaign campaign, String userAgent) {
        // Each player event is passed on unchanged to Interstitial.getInstance(); nothing is kept
        // here.
        Interstitial.getInstance().dispatchPlayerStarted(activity, campaign, userAgent);
    }

    @Override
    public void dispatchPlayerCompleted(Activity activity, Campaign campaign) {
        Interstitial.getInstance().dispatchPlayerCompleted(activity, campaign);
    }

    @Override
    public void dispatchPlayerClicked(Activity activity, Campaign campaign) {
        Interstitial.getInstance().dispatchPlayerClicked(activity, campaign);
    }

    @Override
    public void dispatchPlayerClosed(Campaign campaign) {
        Interstitial.getInstance().dispatchPlayerClosed(campaign);
    }

    @Override
    public void dispatchPlayerError(Activity activity, Campaign campaign, String errorMessage, boolean isNetworkError) {
        Interstitial.getInstance().dispatchPlayerError(activity, campaign, errorMessage, isNetworkError);
    }
}
