package com.elderix.libbase.http.cache.converter;

import com.google.gson.Gson;

/**
 * Turns cached objects into JSON and back with the given Gson.
 */
public class GsonDiskConverter {
    private final Gson gson;

    public GsonDiskConverter(Gson gson) {
        this.gson = gson;
    }
}
