package com.elderix.libbase.http.callback;

import com.elderix.libbase.http.exception.HttpException;
import com.elderix.libbase.http.model.IApiResult;

/**
 * Callbacks of one request, all on the main thread: onStart, then onSuccess(IApiResult) or onError,
 * then onComplete. The type argument is what the envelope's data is parsed to.
 */
public interface IHttpCallBack<T> {
    void onStart();

    void onSuccess(IApiResult<T> apiResult);

    void onSuccess(T response);

    void onError(HttpException httpException);

    void onComplete();
}
