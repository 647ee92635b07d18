/*
 * Keeps cookies in memory per host and hands them back to OkHttp, which calls saveFromResponse
 * after each response and loadForRequest before each request. Both methods lock the instance
 * because calls can come from several threads.
 */
package com.elderix.libbase.http.cookie;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Keeps the cookies the server sets, per host, for the life of the process, and sends the
 * matching, unexpired ones back.
 */
public class CookieManger implements CookieJar {
    private final Map<String, List<Cookie>> store = new HashMap<>();

    public CookieManger(Context context) {
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // Cookies are grouped by the exact host of the response, so a cookie for a parent domain
        // is stored only under the host that set it.
        List<Cookie> kept = store.get(url.host());
        if (kept == null) {
            kept = new ArrayList<>();
            store.put(url.host(), kept);
        }
        for (Cookie cookie : cookies) {
            Iterator<Cookie> it = kept.iterator();
            while (it.hasNext()) {
                Cookie old = it.next();
                // A cookie with the same name and path replaces the stored one, so a refreshed
                // session cookie does not pile up.
                if (old.name().equals(cookie.name()) && old.path().equals(cookie.path())) {
                    it.remove();
                }
            }
            kept.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        List<Cookie> kept = store.get(url.host());
        if (kept == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        Iterator<Cookie> it = kept.iterator();
        while (it.hasNext()) {
            Cookie cookie = it.next();
            // Expired cookies are removed from the store during the scan; matches applies the
            // domain, path and secure rules.
            if (cookie.expiresAt() < now) {
                it.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }
}
