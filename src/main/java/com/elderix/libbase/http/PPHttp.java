package com.elderix.libbase.http;

import com.elderix.libbase.http.config.GlobalConfig;
import com.elderix.libbase.http.request.Request;

/**
 * Holds the GlobalConfig and starts requests: get(path) sends its params in the query, post(path)
 * as a form; a path is joined to the configured base URL.
 */
public final class PPHttp {
    private GlobalConfig globalConfig;
    private boolean debug;

    private PPHttp() {
    }

    public static PPHttp getInstance() {
        return Holder.INSTANCE;
    }

    public PPHttp init(GlobalConfig config) {
        this.globalConfig = config;
        return this;
    }

    public PPHttp debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public GlobalConfig getGlobalConfig() {
        if (globalConfig == null) {
            throw new IllegalStateException("PPHttp.getInstance().init(GlobalConfig) must run first");
        }
        return globalConfig;
    }

    public boolean isDebug() {
        return debug;
    }

    public static Request get(String url) {
        return new Request("GET", url);
    }

    public static Request post(String url) {
        return new Request("POST", url);
    }

    private static final class Holder {
        private static final PPHttp INSTANCE = new PPHttp();
    }
}
