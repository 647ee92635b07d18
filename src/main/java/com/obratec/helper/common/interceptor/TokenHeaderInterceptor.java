package com.obratec.helper.common.interceptor;

import com.obratec.helper.manager.UserManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the token UserManager keeps in the XX-Token header of every request ("" when logged out).
 */
public class TokenHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("XX-Token", UserManager.getInstance().getUserToken())
                .build();
        return chain.proceed(request);
    }
}
