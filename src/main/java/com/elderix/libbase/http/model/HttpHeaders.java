package com.elderix.libbase.http.model;

import java.util.LinkedHashMap;

/**
 * Request headers in the order they were put; a second put of a name replaces its value.
 */
public class HttpHeaders {
    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            headersMap.put(key, value);
        }
    }
}
