/*
 * Reads the JSON impression data of the MoPub SDK's last delivered rewarded or interstitial ad by
 * following private SDK fields through reflection. Rewarded data is reached from the rewarded
 * manager's singleton, keyed by ad unit id. Interstitial data is reached either from a
 * MoPubInterstitial instance or, by ad unit id, from AdViewController instances recorded by a
 * replacement factory. injectMoPubControllerFactory must run before those controllers are created
 * for the unit-id lookup to see them. Every reflective failure is swallowed and reported as a null
 * result.
 */
package com.zenrovik.ads.mopub;

import android.content.Context;

import com.mopub.mobileads.AdViewController;
import com.mopub.mobileads.MoPubAd;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.factories.AdViewControllerFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoPubUtils {

    // 由 injectMoPubControllerFactory 注入的工厂记录创建的 AdViewController
    private static final List<WeakReference<Object>> sController = new ArrayList<>();

    private MoPubUtils() {
    }

    /**
     * 获取激励视频的impressionData
     */
    public static String getRewardedVideoImpressionData(String adUnitId) {
        // A null or empty id returns null without touching reflection.
        if (adUnitId != null && adUnitId.length() > 0) {
            try {
                // The chain runs from static sInstance to rewardedAdsLoaders, its
                // mAdUnitToAdLoader map, the loader for this unit, its mLastDeliveredResponse,
                // mImpressionData and finally mJson. A missing field makes getDeclaredField return
                // null, and any null link throws on the next step; the catch below turns both into
                // null. For example, a unit that never loaded has no map entry.
                Class MoPubRewardedVideoManagerClass = getMoPubRewardedVideoManager();

                Field field = getDeclaredField(MoPubRewardedVideoManagerClass, "sInstance");
                field.setAccessible(true);
                Object MoPubRewardedVideoManagerClassObject = field.get(null);

                field = getDeclaredField(MoPubRewardedVideoManagerClass, "rewardedAdsLoaders");
                field.setAccessible(true);
                Object rewardedAdsLoaders = field.get(MoPubRewardedVideoManagerClassObject);

                field = getDeclaredField(rewardedAdsLoaders.getClass(), "mAdUnitToAdLoader");
                field.setAccessible(true);
                Map<String, Object> adUnitToAdLoader = (Map<String, Object>) field.get(rewardedAdsLoaders);

                Object adLoader = adUnitToAdLoader.get(adUnitId);

                field = getDeclaredField(adLoader.getClass(), "mLastDeliveredResponse");
                field.setAccessible(true);
                Object mLastDeliveredResponse = field.get(adLoader);

                field = getDeclaredField(mLastDeliveredResponse.getClass(), "mImpressionData");
                field.setAccessible(true);
                Object mImpressionData = field.get(mLastDeliveredResponse);

                field = getDeclaredField(mImpressionData.getClass(), "mJson");
                field.setAccessible(true);
                String mJson = field.get(mImpressionData).toString();

                return mJson;
            } catch (Throwable e) {
            }
        }
        return null;
    }

    /**
     * 获取插屏的ImpressionData
     */
    public static String getInterstitialImpressionDataByObject(Object object) {
        if (object != null) {
            try {
                Class MoPubInterstitialClass = getMoPubInterstitial();
                Class clazz = object.getClass();
                // Objects that are not interstitials fall through and return null.
                if (MoPubInterstitialClass.isAssignableFrom(clazz)) {
                    // Two SDK layouts are handled. When the interstitial has mInterstitialView,
                    // the controller is read from that view. When it does not, getDeclaredField
                    // returns null and the controller is read directly from the interstitial.
                    Field field = getDeclaredField(MoPubInterstitialClass, "mInterstitialView");
                    Object mAdViewController = null;
                    if (field == null) {
                        field = getDeclaredField(MoPubInterstitialClass, "mAdViewController");
                        field.setAccessible(true);
                        mAdViewController = field.get(object);
                    } else {
                        field.setAccessible(true);
                        Object mInterstitialView = field.get(object);

                        field = getDeclaredField(mInterstitialView.getClass(), "mAdViewController");
                        field.setAccessible(true);

                        mAdViewController = field.get(mInterstitialView);
                    }

                    // Both branches meet here and read mAdResponse, mImpressionData and mJson, the
                    // same steps the unit-id lookup uses.
                    field = getDeclaredField(mAdViewController.getClass(), "mAdResponse");
                    field.setAccessible(true);
                    Object mAdResponse = field.get(mAdViewController);

                    field = getDeclaredField(mAdResponse.getClass(), "mImpressionData");
                    field.setAccessible(true);
                    Object mImpressionData = field.get(mAdResponse);

                    field = getDeclaredField(mImpressionData.getClass(), "mJson");
                    field.setAccessible(true);
                    String mJson = field.get(mImpressionData).toString();
                    return mJson;
                }
            } catch (Throwable e) {
            }
        }

        return null;
    }

    /**
     * 替换 AdViewControllerFactory，记录新创建的 AdViewController
     */
    public static boolean injectMoPubControllerFactory() {
        try {
            Class AdViewControllerFactoryClass = getAdViewControllerFactory();
            if (AdViewControllerFactoryClass != null) {
                // Overwrites the factory's static instance field, so later controller creation
                // goes through the subclass below. Returns true only when that write succeeds. If
                // the factory class is absent, Class.forName throws and the catch returns false.
                Field field = getDeclaredField(AdViewControllerFactoryClass, "instance");
                field.setAccessible(true);
                // Whether the MoPubAd class exists decides which internalCreate signature is
                // overridden: the MoPubAd form when it is present, otherwise the MoPubView form.
                field.set(null, hasMoPubAdClass() ? new AdViewControllerFactory() {
                    @Override
                    protected AdViewController internalCreate(Context context, MoPubAd moPubAd) {
                        // Built by reflective constructor lookup. If no constructor matches it is
                        // null, and a reference to null is still recorded.
                        AdViewController controller = MoPubUtils.getAdViewController(context, moPubAd);
                        sController.add(new WeakReference<>(controller));
                        return controller;
                    }
                } : new com.mopub.mobileads.factories.AdViewControllerFactory() {
                    // 旧版本 SDK 的签名
                    protected AdViewController internalCreate(Context context, MoPubView moPubView) {
                        AdViewController controller = MoPubUtils.getAdViewController(context, moPubView);
                        sController.add(new WeakReference<>(controller));
                        return controller;
                    }
                });
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * 根据mopub的id获取impressiondata
     */
    public static String getInterstitialImpressionDataByMoPubUnitId(String moPubUnitId) {
        if (moPubUnitId != null) {
            try {
                // Scans in insertion order and returns the first live controller whose mAdUnitId
                // text equals the id. With two controllers for one unit, the older one wins unless
                // reading its response fails.
                for (int index = 0; index < sController.size(); index++) {

                    WeakReference<Object> reference = sController.get(index);
                    Object object = reference != null ? reference.get() : null;
                    if (object != null) {
                        // The per-entry catch skips a controller with a null response or a missing
                        // field, so the scan continues with the next one.
                        try {
                            Field field = getDeclaredField(object.getClass(), "mAdUnitId");
                            field.setAccessible(true);
                            Object result = field.get(object);
                            if (moPubUnitId.equals(result.toString())) {
                                field = getDeclaredField(object.getClass(), "mAdResponse");
                                field.setAccessible(true);
                                Object mAdResponse = field.get(object);

                                field = getDeclaredField(mAdResponse.getClass(), "mImpressionData");
                                field.setAccessible(true);
                                Object mImpressionData = field.get(mAdResponse);

                                field = getDeclaredField(mImpressionData.getClass(), "mJson");
                                field.setAccessible(true);
                                String mJson = field.get(mImpressionData).toString();
                                return mJson;
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

        return null;
    }

    // 沿父类链查找声明的字段
    private static Field getDeclaredField(Class<?> originalClass, String fieldName) {
        // Searches from the given class up through its superclasses, stopping before Object.
        // Returns the first match, or null when no class in the chain declares the name. Callers
        // either branch on that null or let the following setAccessible throw.
        if (originalClass == null) {
            return null;
        }
        Field field = null;
        for (Class<?> cls = originalClass; field == null && cls != Object.class && cls != null; cls = cls.getSuperclass()) {
            try {
                field = cls.getDeclaredField(fieldName);
            } catch (Throwable e) {
            }
        }

        return field;
    }

    private static Class getMoPubRewardedVideoManager() throws ClassNotFoundException {
        return Class.forName("com.mopub.mobileads.MoPubRewardedVideoManager");
    }

    private static Class getMoPubInterstitial() throws ClassNotFoundException {
        return Class.forName("com.mopub.mobileads.MoPubInterstitial");
    }

    private static Class getAdViewControllerFactory() throws ClassNotFoundException {
        return Class.forName("com.mopub.mobileads.factories.AdViewControllerFactory");
    }

    /**
     * Any loading failure, not only ClassNotFoundException, counts as absent.
     */
    private static boolean hasMoPubAdClass() {
        try {
            Class.forName("com.mopub.mobileads.MoPubAd");
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Invokes the first public two-argument constructor, in getConstructors order, whose parameter
     * types accept both arguments. For example, a (Context, MoPubAd) constructor matches when
     * moPubView is a MoPubAd. Returns null when none matches or construction throws.
     */
    private static AdViewController getAdViewController(Context context, Object moPubView) {
        try {
            Class AdViewControllerClass = Class.forName("com.mopub.mobileads.AdViewController");
            Constructor[] constructs = AdViewControllerClass.getConstructors();
            for (Constructor constructor : constructs) {
                Class[] types = constructor.getParameterTypes();
                if (types != null && types.length == 2) {
                    if (types[0].isInstance(context) && types[1].isInstance(moPubView)) {
                        return (AdViewController) constructor.newInstance(context, moPubView);
                    }
                }
            }
        } catch (Throwable e) {
        }

        return null;
    }
}
