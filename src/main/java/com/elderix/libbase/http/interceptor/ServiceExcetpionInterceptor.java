package com.elderix.libbase.http.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Hands each response with its body text to onInterceptor; the body stays readable for the caller.
 */
public abstract class ServiceExcetpionInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        String body = response.body() == null ? "" : response.peekBody(Long.MAX_VALUE).string();
        return onInterceptor(chain, request, response, body);
    }

    public abstract Response onInterceptor(Interceptor.Chain chain, Request request, Response response, String body) throws IOException;
}
