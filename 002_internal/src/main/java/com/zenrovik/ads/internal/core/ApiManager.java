/*
 * Builds and caches the Retrofit service for the ad server. getInstance gives the single
 * ApiManager, and getService returns its AdService, rebuilt whenever BASE_URL no longer matches
 * the URL it was built with. Responses whose type implements JsonDeserializable go through
 * JsonConverterFactory, and other types go to Retrofit's own converters. Every callback is posted
 * to the main looper, so callers such as BaseAdvertising handle results on the main thread.
 */
package com.zenrovik.ads.internal.core;

import android.os.Handler;
import android.os.Looper;

import com.zenrovik.ads.internal.model.Campaign;
import com.zenrovik.ads.internal.model.JsonDeserializable;
import com.zenrovik.ads.internal.model.ServerModel;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The ad server's API. Every call is a form POST; its callbacks run on the main looper.
 */
public class ApiManager {

    /**
     * The ad server; a host or a test may point it elsewhere before the next call.
     */
    public static String BASE_URL = "https://ads.example/";

    /**
     * Created lazily under the class lock.
     */
    private static ApiManager sInstance;

    public static synchronized ApiManager getInstance() {
        if (sInstance == null) {
            sInstance = new ApiManager();
        }
        return sInstance;
    }

    private String mBaseUrl;
    private AdService mService;

    /**
     * Built again when BASE_URL has changed.
     */
    public synchronized AdService getService() {
        // Compared by value, so assigning an equal string keeps the service already built.
        if (mService == null || !BASE_URL.equals(mBaseUrl)) {
            mBaseUrl = BASE_URL;
            // Retrofit runs callbacks through this executor, so each one lands on the main thread
            // instead of an OkHttp worker thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            mService = new Retrofit.Builder()
                    .baseUrl(mBaseUrl)
                    .addConverterFactory(new JsonConverterFactory())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            handler.post(command);
                        }
                    })
                    .build()
                    .create(AdService.class);
        }
        return mService;
    }

    /**
     * Each method is a form POST relative to BASE_URL, and every call carries imei.
     */
    public interface AdService {

        /**
         * flag 0 sends device_info, flag 1 the country; a null field is left out.
         */
        @FormUrlEncoded
        @POST("api/interstitial/list")
        Call<ServerModel<ServerModel.Data<List<Campaign>>>> getInterstitialList(@Field("flag") int flag,
                                                                                @Field("country") String country,
                                                                                @Field("device_info") String deviceInfo,
                                                                                @Field("imei") String imei);

        /**
         * win is 1 for a won bid, 0 for a lost one.
         */
        @FormUrlEncoded
        @POST("api/report/bidding")
        Call<ResponseBody> reportBidding(@Field("ad_id") String adId, @Field("sub_task_id") String subTaskId,
                                         @Field("ecpm") String ecpm, @Field("win") int win,
                                         @Field("imei") String imei);

        /**
         * ad_ids is comma-separated.
         */
        @FormUrlEncoded
        @POST("api/report/dislike")
        Call<ResponseBody> reportDislike(@Field("ad_ids") String adIds, @Field("imei") String imei);

        @FormUrlEncoded
        @POST("api/report/impression")
        Call<ResponseBody> reportImpression(@Field("ad_id") String adId, @Field("sub_task_id") String subTaskId,
                                            @Field("user_agent") String userAgent, @Field("imei") String imei);

        @FormUrlEncoded
        @POST("api/report/log")
        Call<ResponseBody> log(@Field("tag") String tag, @Field("msg") String msg, @Field("imei") String imei);
    }

    /**
     * Builds JsonDeserializable types from the response's JSON.
     */
    static class JsonConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations,
                                                                Retrofit retrofit) {
            // For ServerModel<...> this is ServerModel.class; returning null leaves other types,
            // such as ResponseBody, to the converters Retrofit keeps for them.
            final Class<?> rawType = getRawType(type);
            if (!JsonDeserializable.class.isAssignableFrom(rawType)) {
                return null;
            }
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody value) throws IOException {
                    try {
                        // Needs a public no-argument constructor; without one, the exception
                        // becomes an IOException and the call ends in onFailure.
                        JsonDeserializable object = (JsonDeserializable) rawType.newInstance();
                        // The full generic type is passed on, so the object can build its nested
                        // data, such as the List<Campaign> inside Data.
                        object.deserialize(value.string(), type);
                        return object;
                    } catch (Exception e) {
                        // convert is declared to throw only IOException, so any other exception is
                        // wrapped.
                        throw e instanceof IOException ? (IOException) e : new IOException(e);
                    } finally {
                        // Closed on every path, including after a failed parse.
                        value.close();
                    }
                }
            };
        }
    }
}
