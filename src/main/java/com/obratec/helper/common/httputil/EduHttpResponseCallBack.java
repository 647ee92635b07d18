/*
 * Forwards the library's raw-response callback unchanged to the abstract onHttpResponse, so
 * subclasses receive the OkHttp request, response and body text.
 */
package com.obratec.helper.common.httputil;

import com.elderix.libbase.http.callback.IHttpResponseCallBack;

import okhttp3.Request;
import okhttp3.Response;

public abstract class EduHttpResponseCallBack implements IHttpResponseCallBack {

    @Override
    public void onResponse(Request request, Response response, String rawResponse) {
        onHttpResponse( request ,response,rawResponse);
    }

    /**
     * 返回请求和返回data的字符串内容，这里可以自行做一些处理比如记录请求日志
     * @param request
     * @param response
     * @param rawResponse
     */
    public abstract void onHttpResponse(Request request,Response response,String rawResponse);

}
