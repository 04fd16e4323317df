/*
 * Holds one process-wide instance that builds a shared OkHttpClient with 5-second timeouts and
 * optional header logging. On that client it builds a Retrofit object per base URL, with Moshi
 * decoding, RxJava2 call adapting and main-thread callbacks. getSsoService and getSipService
 * create their service proxies on first use and keep them in fields, while the Retrofit objects
 * themselves are held only weakly in a map.
 */
package com.torroto.citylife.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class RetrofitManager {
    /**
     * Declared before instance, so it is already true when the constructor reads it; changing it
     * later does not alter the client already built.
     */
    public static boolean DEBUG = true;

    private static RetrofitManager instance = new RetrofitManager();

    /**
     * Weak references let unused Retrofit objects be collected, and a cleared entry is rebuilt on
     * the next lookup for that URL.
     */
    private Map<String, WeakReference<Retrofit>> retrofits;

    private OkHttpClient client;
    private MoshiConverterFactory moshiConverterFactory;
    private RxJava2CallAdapterFactory rxJava2CallAdapterFactory;

    private ISingleSignOn ssoService;
    private ISipManager sipService;

    private RetrofitManager() {
        this.retrofits = new HashMap<>(5);
        this.moshiConverterFactory = MoshiConverterFactory.create();
        this.rxJava2CallAdapterFactory = RxJava2CallAdapterFactory.create();
        setupOkHttpClient();
    }

    public static RetrofitManager getInstance() {
        return instance;
    }

    @Deprecated
    public Retrofit getRetrofit(String baseUrl) {
        WeakReference<Retrofit> ref = retrofits.get(baseUrl);
        // Rebuilds when the URL has no entry or its Retrofit was collected, reusing the one client
        // and both factories.
        if (ref == null || ref.get() == null) {
            // Callbacks run on the main thread, as Retrofit does on Android (not found so on Robolectric).
            ref = new WeakReference<>(
                    new Retrofit.Builder().client(client).baseUrl(baseUrl).callbackExecutor(new Handler(Looper.getMainLooper())::post).addCallAdapterFactory(rxJava2CallAdapterFactory).addConverterFactory(moshiConverterFactory).build());
            retrofits.put(baseUrl, ref);
        }
        return ref.get();
    }

    public ISingleSignOn getSsoService() {
        // Built on the first call and then reused, so later calls skip the map lookup.
        if (this.ssoService == null) {
            this.ssoService = getRetrofit(ISingleSignOn.BASE_URL).create(ISingleSignOn.class);
        }
        return ssoService;
    }

    public ISipManager getSipService() {
        if (this.sipService == null) {
            this.sipService = getRetrofit(ISipManager.BASE_URL).create(ISipManager.class);
        }
        return this.sipService;
    }

    private void setupOkHttpClient() {
        // Connect, read and write each fail after 5 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS);
        if (DEBUG) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d(this.getClass().getSimpleName(), message);
                }
            });
            // 不记录请求体,避免密码等敏感字段进入日志
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            builder.addInterceptor(httpLoggingInterceptor);
        }
        client = builder.build();
    }
}
