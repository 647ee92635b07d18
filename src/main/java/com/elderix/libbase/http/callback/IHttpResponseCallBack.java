package com.elderix.libbase.http.callback;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives each raw response with its request and body text.
 */
public interface IHttpResponseCallBack {
    void onResponse(Request request, Response response, String rawResponse);
}
