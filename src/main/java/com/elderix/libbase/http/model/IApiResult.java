package com.elderix.libbase.http.model;

/**
 * The server's envelope {code, msg, data}.
 */
public interface IApiResult<T> {
    String getCode();

    String getMsg();

    T getData();

    boolean isResultSuccess();
}
