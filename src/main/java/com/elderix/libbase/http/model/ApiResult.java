package com.elderix.libbase.http.model;

/**
 * Envelope {code, msg, data}; code "1" means success (the server's convention), any other code is a failure.
 */
public class ApiResult<T> implements IApiResult<T> {
    public static final String SUCCESS_CODE = "1";

    private String code;
    private String msg;
    private T data;

    public ApiResult() {
    }

    public ApiResult(String code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public boolean isResultSuccess() {
        return SUCCESS_CODE.equals(code);
    }
}
