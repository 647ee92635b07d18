/*
 * Keeps one shared settings map behind a singleton and sets up the PPHttp client. The map starts
 * with an IS_CONFIG flag set to false. config() sets the flag to true, and get() throws until
 * then, so config() must run before any read. withEduHttp builds a GlobalConfig from the given
 * context, base URL and interceptors, then hands it to PPHttp. It returns this so calls can be
 * chained.
 */
package com.elderix.libbase.config;

import android.content.Context;

import com.elderix.libbase.http.PPHttp;
import com.elderix.libbase.http.cache.converter.GsonDiskConverter;
import com.elderix.libbase.http.config.GlobalConfig;
import com.elderix.libbase.http.cookie.CookieManger;
import com.elderix.libbase.http.json.JsonUtil;
import com.elderix.libbase.http.model.HttpHeaders;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;

public class Configuration {
    /**
     * The field is static but is filled by the private constructor, which the holder class runs
     * exactly once.
     */
    private static Map<Object, Object> configMap;

    private Configuration() {
        configMap = new HashMap<>();
        configMap.put(ConfigType.IS_CONFIG.name(), false);
    }

    /**
     * ConfiguratorHolder is first loaded on this call, so its static field builds the single
     * instance then.
     */
    public static Configuration getInstance() {
        return ConfiguratorHolder.CONFIGURATION;
    }

    Map<Object, Object> getConfigMap() {
        return configMap;
    }

    public void config() {
        configMap.put(ConfigType.IS_CONFIG.name(), true);
    }

    private void check() {
        // Unboxing cannot hit null here, because the constructor always stores false under this
        // key.
        boolean isConfigured = (Boolean) configMap.get(ConfigType.IS_CONFIG.name());
        if (!isConfigured) {
            throw new RuntimeException("Please initial config");
        }
    }

    <T> T get(String key) {
        check();
        // The cast is unchecked, so a wrong T only fails with ClassCastException at the caller's
        // assignment; a missing key returns null.
        return (T) configMap.get(key);
    }



    /**
     * Only interceptors[0] and [1] are added. Passing fewer than two throws
     * ArrayIndexOutOfBoundsException, and any beyond two are ignored.
     */
    public Configuration withEduHttp(Context context, String baseUrl, boolean debug, Interceptor... interceptors) {
        final HttpHeaders headers = new HttpHeaders();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("XX-Device-Type", "horizon");
        GlobalConfig eduHttpConfig = new GlobalConfig(context)
                .setBaseUrl(baseUrl)
                .addCommonHeaders(headers)
                .addInterceptor(interceptors[0])
                .addInterceptor(interceptors[1])
                .setCookieManger(new CookieManger(context))
                .setCacheDiskConverter(new GsonDiskConverter(JsonUtil.getGson()));
        eduHttpConfig.reset();
        PPHttp.getInstance().init(eduHttpConfig).debug(debug);
        return this;
    }
    private static final class ConfiguratorHolder {
        private static final Configuration CONFIGURATION = new Configuration();
    }
}
