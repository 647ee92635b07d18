package com.elderix.libbase.config;

/**
 * Keys of the Configuration map; each is stored under its name().
 */
public enum ConfigType {
    APPLICATION_CONTEXT,
    IS_CONFIG
}
