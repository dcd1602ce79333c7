/*
 * Loads an implementation of DynamicApi from a dex file bundled in the app's assets and publishes
 * it in a shared reference. initialize either runs the SDK initializer of an already published API
 * or starts a DynamicApiLoader thread. The loader builds a class loader through createClassLoader,
 * which reads the dex into memory on Android O and later or copies it to the files directory on
 * older versions. It then hands the result to onApiLoaded, which stores it and runs the
 * initializer on the main thread.
 */
package com.zenrovik.ads.internal.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zenrovik.ads.SdkInitializedListener;
import com.zenrovik.ads.internal.IOUtils;
import com.zenrovik.ads.internal.Log;
import com.zenrovik.ads.internal.core.DynamicApi;

import dalvik.system.DexClassLoader;
import dalvik.system.InMemoryDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DynamicApiFactory {

    public static final String TAG = "DynamicApiFactory";
    public static final String DEX_FILE_NAME = "wudiads.dex";
    /**
     * Set while a load or a direct initialization is in progress; a call to initialize that
     * arrives while it is set does nothing, and its listener is not called.
     */
    public static final AtomicBoolean INITIALIZING = new AtomicBoolean(false);
    public static final AtomicReference<DynamicApi> CURRENT_API = new AtomicReference<>();

    public static ClassLoader getClassLoader(Context context) throws IOException {
        return createClassLoader(context);
    }

    public static AtomicBoolean getInitializing() {
        return INITIALIZING;
    }

    public static void initialize(Context context, SdkInitializedListener listener) {
        if (!INITIALIZING.getAndSet(true)) {
            DynamicApi api = getApi();
            if (api != null) {
                api.getSdkInitializer().init(context, listener);
                // Cleared here because no loader thread is started on this path to clear it.
                INITIALIZING.set(false);
            } else {
                new Thread(new DynamicApiLoader(context, listener)).start();
            }
        }
    }

    public static void publishApi(final DynamicApi api, Context context, SdkInitializedListener listener) {
        onApiLoaded(api, context, listener);
    }

    public static DynamicApi getApi() {
        return CURRENT_API.get();
    }

    public static ClassLoader createClassLoader(Context context) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createInMemoryClassLoader(context);
        } else {
            return createDexClassLoader(context);
        }
    }

    public static void onApiLoaded(DynamicApi api, Context context, SdkInitializedListener listener) {
        if (api != null) {
            CURRENT_API.set(api);
            // Posting to the main looper makes init run on the UI thread even when this is called
            // from the loader thread.
            new Handler(Looper.getMainLooper()).post(new DynamicApiInitializer(api, context, listener));
        } else {
            Log.e(TAG, "Load DynamicApi failed!");
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static ClassLoader createInMemoryClassLoader(Context context) throws IOException {
        InputStream is = context.getAssets().open(DEX_FILE_NAME);
        byte[] buffer = new byte[2048];
        int readLen = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // Copies the asset in 2048-byte chunks until a read returns no bytes.
            while ((readLen = is.read(buffer)) > 0) {
                bos.write(buffer, 0, readLen);
            }
            bos.flush();
        } finally {
            IOUtils.closeStream(is);
            IOUtils.closeStream(bos);
        }

        ByteBuffer dexBuffer = ByteBuffer.wrap(bos.toByteArray());
        // The parent is this class's own loader, so DynamicApi resolves to the type the SDK
        // already uses and the cast in the loader succeeds.
        return new InMemoryDexClassLoader(dexBuffer, DynamicApiFactory.class.getClassLoader());
    }

    public static DexClassLoader createDexClassLoader(Context context) throws IOException {
        String destFile = context.getFilesDir().getPath() + File.separator + DEX_FILE_NAME;

        InputStream is = context.getAssets().open(DEX_FILE_NAME);

        byte[] buffer = new byte[2048];
        int readLen = 0;
        FileOutputStream fos = null;
        try {
            // Each call overwrites any earlier copy of the file.
            fos = new FileOutputStream(destFile);
            while ((readLen = is.read(buffer)) > 0) {
                fos.write(buffer, 0, readLen);
            }
            fos.flush();
        } finally {
            IOUtils.closeStream(is);
            IOUtils.closeStream(fos);
        }

        // Private app directory, passed as the output directory for optimized dex.
        File dexOutputDir = context.getDir("wudiads", Context.MODE_PRIVATE);
        String dexOutputPath = dexOutputDir.getPath();

        return new DexClassLoader(destFile, dexOutputPath, null, DynamicApiFactory.class.getClassLoader());
    }
}
