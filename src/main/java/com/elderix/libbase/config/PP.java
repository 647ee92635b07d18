package com.elderix.libbase.config;

import android.content.Context;

/**
 * Entry point of the library: keeps the application context and hands out the Configuration.
 */
public final class PP {

    public static Configuration init(Context context) {
        Configuration.getInstance().getConfigMap()
                .put(ConfigType.APPLICATION_CONTEXT.name(), context.getApplicationContext());
        return Configuration.getInstance();
    }
}
