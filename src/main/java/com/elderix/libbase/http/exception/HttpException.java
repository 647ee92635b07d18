package com.elderix.libbase.http.exception;

/**
 * A failed request: the server's code and message, or for a transport failure the HTTP status
 * (or "-1" when no answer came) and the reason.
 */
public class HttpException extends Exception {
    public static final String CODE_NETWORK = "-1";
    public static final String CODE_PARSE = "-2";

    private final String code;

    public HttpException(String code, String message) {
        super(message == null ? "" : message);
        this.code = code == null ? "" : code;
    }

    public String getCode() {
        return code;
    }
}
