package com.elderix.libbase.http.json;

import com.google.gson.Gson;

/**
 * One shared Gson for the library and the app.
 */
public final class JsonUtil {
    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    public static <T> T fromJsonToBean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
