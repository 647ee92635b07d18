/*
 * Collects the HTTP settings that every Request reads and turns them into one OkHttpClient. The
 * setters only record values and return this for chaining. reset() builds the client from what is
 * recorded at that moment, and getOkHttpClient() builds it on first use if reset() never ran.
 * Interceptors or a cookie jar added after the client exists reach requests only after another
 * reset().
 */
package com.elderix.libbase.http.config;

import android.content.Context;

import com.elderix.libbase.http.cache.converter.GsonDiskConverter;
import com.elderix.libbase.http.cookie.CookieManger;
import com.elderix.libbase.http.model.HttpHeaders;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Settings shared by every request: base URL, common headers, interceptors, cookies. reset()
 * builds the OkHttpClient from the settings made so far.
 */
public class GlobalConfig {
    private final Context context;
    private String baseUrl;
    private final HttpHeaders commonHeaders = new HttpHeaders();
    private final List<Interceptor> interceptors = new ArrayList<>();
    private CookieManger cookieManger;
    private GsonDiskConverter cacheDiskConverter;
    private OkHttpClient okHttpClient;

    public GlobalConfig(Context context) {
        this.context = context;
    }

    public GlobalConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public GlobalConfig addCommonHeaders(HttpHeaders headers) {
        // Later headers replace earlier ones of the same name but keep the first one's position:
        // adding A=1 and then A=2 sends A=2 once.
        commonHeaders.headersMap.putAll(headers.headersMap);
        return this;
    }

    public GlobalConfig addInterceptor(Interceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    public GlobalConfig setCookieManger(CookieManger cookieManger) {
        this.cookieManger = cookieManger;
        return this;
    }

    public GlobalConfig setCacheDiskConverter(GsonDiskConverter converter) {
        this.cacheDiskConverter = converter;
        return this;
    }

    public GlobalConfig reset() {
        // Fixed timeouts: 15 s to connect and 30 s each for reading and writing.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        // Interceptors run in the order they were added.
        for (Interceptor interceptor : interceptors) {
            builder.addInterceptor(interceptor);
        }
        // Without a CookieManger, OkHttp's default jar applies, and that jar keeps no cookies.
        if (cookieManger != null) {
            builder.cookieJar(cookieManger);
        }
        okHttpClient = builder.build();
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public HttpHeaders getCommonHeaders() {
        return commonHeaders;
    }

    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            reset();
        }
        return okHttpClient;
    }
}
