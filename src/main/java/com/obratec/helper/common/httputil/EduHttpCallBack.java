/*
 * Adapts the base HttpCallBack into simpler hooks. A failure is reduced to its code and message. A
 * successful payload is split into an empty case (null, or an empty List) and a non-empty case
 * before it reaches a subclass. Both success entry points are final, so subclasses override the
 * onHttp* methods instead; onHttpSuccessEmpty and the ApiResult overload do nothing unless
 * overridden.
 */
package com.obratec.helper.common.httputil;

import com.elderix.libbase.http.callback.HttpCallBack;
import com.elderix.libbase.http.exception.HttpException;
import com.elderix.libbase.http.model.ApiResult;
import com.elderix.libbase.http.model.IApiResult;

import java.util.List;

/**
 * 类描述：网络回调
 */
public abstract class EduHttpCallBack<T>  extends HttpCallBack<T> {
    @Override
    public void onError(HttpException httpException) {
        onHttpError(httpException.getCode(), httpException.getMessage());
    }

    @Override
    public final void onSuccess(T response) {
        if (null == response) {
            onHttpSuccessEmpty();
        } else {
            // Only List payloads are tested for emptiness; other empty collections, arrays or
            // empty strings still go to onHttpSuccess.
            if (response instanceof List<?>) {
                if (((List<?>) response).isEmpty()) {
                    onHttpSuccessEmpty();
                } else {

                    onHttpSuccess(response);
                }
            } else {
                onHttpSuccess(response);
            }
        }
    }

    /**
     * 请求错误回调
     * @param code
     * @param message
     */
    public abstract void onHttpError(String code, String message);

    /**
     *  请求后服务端返回data为null或者data为空list列表
     */
    public void onHttpSuccessEmpty(){

    }

    /**
     * 请求成功回调
     * @param response
     */
    public abstract void onHttpSuccess(T response);

    @Override
    public final void onSuccess(IApiResult<T> apiResult) {
        // The base class's handling runs first, then the ApiResult hook; results of any other
        // IApiResult type skip the hook.
        super.onSuccess(apiResult);
        if(apiResult instanceof ApiResult){
            onHttpSuccess(( ApiResult<T> ) apiResult);
        }
    }

    /**
     * 请求成功回调
     * @param apiResult
     */
    public void onHttpSuccess(ApiResult<T> apiResult){

    }

}
