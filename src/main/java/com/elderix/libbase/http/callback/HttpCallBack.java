package com.elderix.libbase.http.callback;

import com.elderix.libbase.http.exception.HttpException;
import com.elderix.libbase.http.model.IApiResult;

/**
 * Splits the envelope: a success code hands its data to onSuccess(T), any other code goes to
 * onError with that code and message.
 */
public abstract class HttpCallBack<T> implements IHttpCallBack<T> {

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(IApiResult<T> apiResult) {
        if (apiResult.isResultSuccess()) {
            onSuccess(apiResult.getData());
        } else {
            onError(new HttpException(apiResult.getCode(), apiResult.getMsg()));
        }
    }

    @Override
    public void onComplete() {
    }
}
